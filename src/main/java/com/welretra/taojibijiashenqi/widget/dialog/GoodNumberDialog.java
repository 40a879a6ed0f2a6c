/*
 * A quantity editor. The constructor parses the stock limit, fills in the current quantity with
 * the cursor at its end, and sends both buttons to onClick. The positive button checks the typed
 * number against the range 1 to max. If it fails, a toast is shown and the dialog stays open; if
 * it passes, the number is sent to the caller's Handler with the caller's what, and the dialog
 * closes.
 */
package com.welretra.taojibijiashenqi.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.welretra.taojibijiashenqi.R;

/**
 * 修改商品数量dialog. 确定后把新数量(String)发给handler
 */
public class GoodNumberDialog extends Dialog implements View.OnClickListener {

    private EditText etNum;
    private Button btnNegative;
    private Button btnPositive;

    private View mDialogView;
    private Context mContext;
    private Handler mHandler;
    private long maxNum;
    private int msgWhat;

    /**
     * @param max     最大可输入数量(库存)
     * @param current 当前数量
     * @param what    确定后发给handler的消息what
     */
    public GoodNumberDialog(Context context, Handler handler, String max, int current, int what) {
        super(context, R.style.GoodNumerDialog);
        mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_good_num, null);
        setContentView(mDialogView);

        mContext = context;
        mHandler = handler;
        // The limit is parsed once here, so max must be a whole-number string.
        maxNum = Long.parseLong(max);
        msgWhat = what;

        etNum = (EditText) mDialogView.findViewById(R.id.et_num);
        btnNegative = (Button) mDialogView.findViewById(R.id.btn_negative);
        btnPositive = (Button) mDialogView.findViewById(R.id.btn_positive);

        etNum.setText(String.valueOf(current));
        // Placing the selection at the text length puts the cursor after the digits; for "3" that
        // is position 1.
        etNum.setSelection(etNum.getText().length());

        btnNegative.setOnClickListener(this);
        btnPositive.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_negative:
            dismiss();
            break;
        case R.id.btn_positive:
            String input = etNum.getText().toString().trim();
            // An empty field counts as 0, so it ends up in the below-one toast.
            long num = TextUtils.isEmpty(input) ? 0 : Long.parseLong(input);
            // The stock limit is checked first. With max 5, typing 7 shows the stock toast, 0
            // shows the below-one toast, and 3 is sent.
            if (num > maxNum) {
                Toast.makeText(mContext, mContext.getString(R.string.cart_bigger_than_stock_input),
                        Toast.LENGTH_SHORT).show();
            } else if (num < 1) {
                Toast.makeText(mContext, mContext.getString(R.string.cart_smaller_than_one),
                        Toast.LENGTH_SHORT).show();
            } else {
                // The number is sent as a String in msg.obj, not as an int argument, so the
                // receiver must parse it.
                mHandler.sendMessage(mHandler.obtainMessage(msgWhat, String.valueOf(num)));
                dismiss();
            }
            break;
        default:
            break;
        }
    }
}
