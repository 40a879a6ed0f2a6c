package com.welretra.taojibijiashenqi.widget;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Count-down of the "get verification code" button: while it runs the button is disabled and shows
 * the seconds left; at the end it is enabled again with the text finishTextRes.
 */
public class MyCountTimer extends CountDownTimer {

    private final TextView mButton;
    private final int mFinishTextRes;

    public MyCountTimer(long millisInFuture, long countDownInterval, TextView button, int finishTextRes) {
        super(millisInFuture, countDownInterval);
        mButton = button;
        mFinishTextRes = finishTextRes;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mButton.setEnabled(false);
        mButton.setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        mButton.setEnabled(true);
        mButton.setText(mFinishTextRes);
    }
}
