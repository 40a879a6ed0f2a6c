/*
 * A two-button message dialog built from dialog_common with the Dialog_common style. The
 * constructor inflates the layout and looks up its parts once. The setters then change the header
 * and text visibility, the text and gravity, the checkbox visibility and the button listeners.
 * getCheckBoxChecked reads the "don't remind" box whenever it is called.
 */
package com.welretra.taojibijiashenqi.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.R;

/**
 * 通用提示dialog, 带"不再提醒"选项框
 */
public class CommonDialog extends Dialog {

    private LinearLayout llContainHead;
    private TextView tvContent;
    private CheckBox cbRemind;
    private Button btnNegative;
    private Button btnPositive;

    private View mDialogView;

    public CommonDialog(Context context) {
        super(context, R.style.Dialog_common);
        mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_common, null);
        // The content view must be set before the findViewById calls below, which all search
        // mDialogView.
        setContentView(mDialogView);

        llContainHead = (LinearLayout) mDialogView.findViewById(R.id.ll_contain_head);
        tvContent = (TextView) mDialogView.findViewById(R.id.tv_common_tip);
        cbRemind = (CheckBox) mDialogView.findViewById(R.id.cb_checkbox_remind);
        btnNegative = (Button) mDialogView.findViewById(R.id.btn_tip_dialog_negative);
        btnPositive = (Button) mDialogView.findViewById(R.id.btn_tip_dialog_positive);
    }

    /** 头部显示/隐藏 */
    public void setContainHeadVisi(int visibility) {
        llContainHead.setVisibility(visibility);
    }

    /** 内容显示/隐藏 */
    public void setOneContentViewVisi(int visibility) {
        tvContent.setVisibility(visibility);
    }

    public void setOneContentViewGravity(int gravity) {
        tvContent.setGravity(gravity);
    }

    public void setOneContentViewText(String str) {
        tvContent.setText(str);
    }

    /** "不再提醒"选项框显示/隐藏 */
    public void setCheckBoxVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden checkbox takes up no space.
        cbRemind.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean getCheckBoxChecked() {
        // Reads the state at call time. A hidden checkbox still reports its last checked state.
        return cbRemind.isChecked();
    }

    /** 设置按钮监听事件, 由监听自己关闭dialog */
    public void setNegativeBtnListener(View.OnClickListener listener) {
        // Until a listener is set, a click on the button does nothing and the dialog stays open.
        btnNegative.setOnClickListener(listener);
    }

    public void setPositiveBtnListener(View.OnClickListener listener) {
        btnPositive.setOnClickListener(listener);
    }
}
