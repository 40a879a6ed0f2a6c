/*
 * Confirmation dialog built from one layout holding a head image area, a one-line text view, two
 * further text lines, and a negative and a positive button. Callers toggle which parts show, set
 * the texts and attach listeners before showing it.
 */
package com.welretra.taojibijiashenqi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.R;

/**
 * 通用确认dialog. 两种内容模式: 单行内容(setOneContentView*) 或 两行内容(setFirstLineContent/第二行)
 */
public class CommonTipDialog extends Dialog {

    private LinearLayout llContainHead;
    private ImageView ivHead;

    private TextView tvOneContent;
    private TextView tvContent1;
    private TextView tvContent2;

    private Button tvNegative;
    private Button tvPositive;

    private View mDialogView;

    /**
     * Uses the shared common dialog style and looks up all views once, so every setter works at
     * any time after construction.
     */
    public CommonTipDialog(Context context) {
        super(context, R.style.Dialog_common);
        mDialogView = LayoutInflater.from(context).inflate(R.layout.common_dialog_tip, null);
        setContentView(mDialogView);

        llContainHead = (LinearLayout) mDialogView.findViewById(R.id.ll_contain_head);
        ivHead = (ImageView) mDialogView.findViewById(R.id.iv_tip_head);

        tvOneContent = (TextView) mDialogView.findViewById(R.id.tv_tip_dialog_content);
        tvContent1 = (TextView) mDialogView.findViewById(R.id.tv_tipdialog_content1);
        tvContent2 = (TextView) mDialogView.findViewById(R.id.tv_tipdialog_content2);

        tvNegative = (Button) mDialogView.findViewById(R.id.btn_tip_dialog_negative);
        tvPositive = (Button) mDialogView.findViewById(R.id.btn_tip_dialog_positive);
    }

    /** 头部显示/隐藏 */
    public void setContainHeadVisi(int visibility) {
        llContainHead.setVisibility(visibility);
    }

    /** 单行内容显示/隐藏, 显示单行内容时两行内容隐藏 */
    public void setOneContentViewVisi(int visibility) {
        // Hiding the one-line view does not make the two lines visible again; the caller has to
        // restore them.
        tvOneContent.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            tvContent1.setVisibility(View.GONE);
            tvContent2.setVisibility(View.GONE);
        }
    }

    public void setOneContentViewText(String str) {
        tvOneContent.setText(str);
    }

    /** 两行内容 */
    public void setFirstLineContent(String str) {
        tvContent1.setText(str);
    }

    /**
     * The first line has no visibility setter here, so only the second line can be hidden on its
     * own.
     */
    public void setSecondLineContentVisi(int visibility) {
        tvContent2.setVisibility(visibility);
    }

    /** 设置按钮个数: BUTTON_ONE 只有确定按钮, BUTTON_TWO 确定和取消 */
    public void setButtonNum(int num) {
        // Only the negative button changes; the positive button keeps its visibility, and any
        // value other than the two constants leaves both as they are.
        switch (num) {
        case BUTTON_ONE:
            tvNegative.setVisibility(View.GONE);
            break;
        case BUTTON_TWO:
            tvNegative.setVisibility(View.VISIBLE);
            break;
        default:
            break;
        }
    }

    /** 设置按钮监听事件, 由监听自己关闭dialog */
    public void setNegativeBtnListener(View.OnClickListener listener) {
        tvNegative.setOnClickListener(listener);
    }

    public void setPositiveBtnListener(View.OnClickListener listener) {
        tvPositive.setOnClickListener(listener);
    }

    public static final int BUTTON_ONE = 1;
    public static final int BUTTON_TWO = 2;
}
