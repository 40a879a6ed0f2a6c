/*
 * Starts a UnionPay payment through the UPPayAssistEx plugin using the order's transaction number
 * and the fixed MODE.
 */
package com.welretra.taojibijiashenqi.pay.unionpay;

import android.app.Activity;
import android.os.Handler;

import com.unionpay.UPPayAssistEx;
import com.welretra.taojibijiashenqi.pay.PayOrder;
import com.welretra.taojibijiashenqi.pay.ZTEPayFactory;

import java.lang.ref.WeakReference;

/**
 * 银联支付: 用交易流水号调起银联插件, 结果在调用方的 onActivityResult(requestCode 10) 中以
 * "pay_result" 返回 (success / fail / cancel).
 */
public class UnionPay extends ZTEPayFactory {

    private static final String MODE = "00";// 正式环境

    @Override
    public void pay(Activity context, WeakReference<Handler> weakReferenceHandler,
                    PayOrder payOrder, boolean history) throws Exception {
        // Only the transaction number is read from payOrder; the outcome reaches the caller
        // through the activity result described above, not through the handler.
        UPPayAssistEx.startPay(context, null, null, payOrder.getTn(), MODE);
    }
}
