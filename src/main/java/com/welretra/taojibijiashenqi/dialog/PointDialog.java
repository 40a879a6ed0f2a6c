/*
 * Dialog that asks for an SMS verification code sent to the phone number stored under "username".
 * The get-code button posts the request through PublicAsyncTask with the caller's Handler and
 * MSG_SEND_CODE, then locks itself for a 60-second countdown. The confirm button passes the
 * trimmed code to the same Handler as MSG_CODE_INPUT. Checking the code and closing the dialog
 * after confirm are left to the Handler's owner, and dismiss stops the countdown.
 */
package com.welretra.taojibijiashenqi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.util.PublicAsyncTask;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

/**
 * 使用积分-短信验证dialog.
 * 获取验证码的返回以 what=117 (obj=返回的JSON) 发给handler, 确定时以 what=120 (obj=验证码) 发给handler.
 */
public class PointDialog extends Dialog implements View.OnClickListener {

    /** 获取积分验证码返回 */
    public static final int MSG_SEND_CODE = 117;
    /** 输入验证码完毕 */
    public static final int MSG_CODE_INPUT = 120;

    private TextView tvPhone;
    private EditText etCode;
    private Button btnGetCode;
    private Button btnNegative;
    private Button btnPositive;

    private View mDialogView;
    private Context mContext;
    private Handler mHandler;
    private String mPhone;

    private CountDownTimer countDownTimer;

    public PointDialog(Context context, int theme, Handler handler) {
        super(context, theme);
        mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_point, null);
        setContentView(mDialogView);
        mContext = context;
        mHandler = handler;
        // Read once at construction; with no stored value it falls back to an empty string, which
        // is both shown and sent.
        mPhone = SharedPreferencesUtil.getInstance(context).getStringValue("username", "");

        tvPhone = (TextView) mDialogView.findViewById(R.id.tv_phone);
        etCode = (EditText) mDialogView.findViewById(R.id.et_smscode);
        btnGetCode = (Button) mDialogView.findViewById(R.id.btn_getcode);
        btnNegative = (Button) mDialogView.findViewById(R.id.btn_negative);
        btnPositive = (Button) mDialogView.findViewById(R.id.btn_positive);

        tvPhone.setText("验证码将发送到手机：" + mPhone);

        btnGetCode.setOnClickListener(this);
        btnNegative.setOnClickListener(this);
        btnPositive.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_getcode:
            sendSmsCode();
            // The countdown starts as soon as the request is queued, whatever the server later
            // answers.
            startCountDown();
            break;
        case R.id.btn_negative:
            dismiss();
            break;
        case R.id.btn_positive:
            String code = etCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                Toast.makeText(mContext, "请输入验证码", Toast.LENGTH_SHORT).show();
            } else {
                // The dialog stays open here; an empty or blank entry only shows a toast and sends
                // nothing.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_CODE_INPUT, code));
            }
            break;
        default:
            break;
        }
    }

    /** 获取积分验证码, 返回由handler提示Message */
    private void sendSmsCode() {
        // The loading dialog gets the same Handler that will receive the reply.
        LoadingDialog.showProgressDialog(mContext, mHandler);
        RequestParams params = new RequestParams();
        params.put("telphone", mPhone);
        params.put("passMode", "0");
        params.put("smstype", "3");
        new PublicAsyncTask(mContext, mHandler, "/VeriCodeServer/VeriCode/SendSMSCode",
                MSG_SEND_CODE, params).execute();
    }

    /** 获取验证码按钮60秒倒计时 */
    private void startCountDown() {
        btnGetCode.setEnabled(false);
        // Example: with 59,400 ms left the button reads 59. The button stays disabled meanwhile,
        // so a click cannot start a second timer.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btnGetCode.setText(String.valueOf(millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                btnGetCode.setEnabled(true);
                btnGetCode.setText("获取验证码");
            }
        };
        countDownTimer.start();
    }

    @Override
    public void dismiss() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
        super.dismiss();
    }
}
