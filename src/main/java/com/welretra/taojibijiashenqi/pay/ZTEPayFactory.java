/*
 * Abstract payment tool. getPay picks the concrete tool for a PayType: Alipay for ALIPAY and
 * UnionPay for UNIONPAY, and any other type throws InvalidParameterException. The caller then
 * calls pay with the activity, a weak handler reference, the order and a history flag.
 */
package com.welretra.taojibijiashenqi.pay;

import android.app.Activity;
import android.os.Handler;

import com.welretra.taojibijiashenqi.pay.alipay.Alipay;
import com.welretra.taojibijiashenqi.pay.unionpay.UnionPay;

import java.lang.ref.WeakReference;
import java.security.InvalidParameterException;

public abstract class ZTEPayFactory {

    /**
     * The handler is passed through a WeakReference, so implementations must check it is still
     * live before posting results.
     */
    public abstract void pay(Activity context, WeakReference<Handler> weakReferenceHandler,
                             PayOrder payOrder, boolean history) throws Exception;

    /**
     * 根据支付方式，新建支付工具
     */
    public static ZTEPayFactory getPay(PayType payType) throws Exception{
        ZTEPayFactory pay= null;
        //根据支付方式，返回支付工具
        switch(payType){
            case ALIPAY:
                pay = new Alipay();
                break;
            case UNIONPAY:
                pay = new UnionPay();
                break;
            default:
                throw new InvalidParameterException("invalid payType :" + payType);
        }

        return pay;

    }
}
