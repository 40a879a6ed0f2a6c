/*
 * Starts an Alipay payment for a PayOrder and reports the outcome to a Handler. The order string
 * is built on the calling thread. The blocking PayTask.pay call runs on a new thread. The raw
 * result string is split into status and memo by getValue. The message is sent only if the Handler
 * behind the weak reference still exists.
 */
package com.welretra.taojibijiashenqi.pay.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.welretra.taojibijiashenqi.pay.PayMsg;
import com.welretra.taojibijiashenqi.pay.PayOrder;
import com.welretra.taojibijiashenqi.pay.ZTEPayFactory;

import java.lang.ref.WeakReference;

/**
 * 支付宝支付: 在后台线程调起支付宝, 结果以 what=PayMsg.CMD_PAY_RESULT, arg2=resultStatus(9000 为成功),
 * obj=memo 发给调用方的 Handler.
 */
public class Alipay extends ZTEPayFactory {

    @Override
    public void pay(final Activity context, final WeakReference<Handler> weakReferenceHandler,
                    PayOrder payOrder, boolean history) throws Exception {
        // Built before the thread starts, so the worker only needs the finished string.
        final String orderInfo = getOrderInfo(payOrder);
        new Thread(new Runnable() {
            @Override
            public void run() {
                PayTask payTask = new PayTask(context);
                // The second argument lets the SDK show its loading indicator while it works.
                String result = payTask.pay(orderInfo, true);
                Message msg = Message.obtain();
                msg.what = PayMsg.CMD_PAY_RESULT;
                msg.arg2 = Integer.parseInt(getValue(result, "resultStatus"));
                msg.obj = getValue(result, "memo");
                // The Handler is held weakly, so if it has been collected by the time payment
                // ends, the result is dropped.
                Handler handler = weakReferenceHandler.get();
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * 支付宝订单参数
     */
    private String getOrderInfo(PayOrder payOrder) {
        StringBuilder sb = new StringBuilder();
        sb.append("out_trade_no=\"").append(payOrder.getOrderId()).append("\"");
        sb.append("&subject=\"").append(payOrder.getOrderTitle()).append("\"");
        sb.append("&body=\"").append(payOrder.getDescription()).append("\"");
        // Formats the price with two decimals; for example, 12.5 becomes 12.50.
        sb.append("&total_fee=\"").append(String.format("%.2f", payOrder.getPrice())).append("\"");
        sb.append("&notify_url=\"").append(payOrder.getNotifyUrl()).append("\"");
        sb.append("&service=\"mobile.securitypay.pay\"");
        sb.append("&payment_type=\"1\"");
        sb.append("&_input_charset=\"utf-8\"");
        return sb.toString();
    }

    /**
     * 从 "resultStatus={9000};memo={...};result={...}" 中取一项的值.
     */
    private static String getValue(String result, String key) {
        // Matches the segment that starts with key={. For "resultStatus={9000}" the key is 12
        // characters, so the substring runs from index 14 to the last closing brace and gives
        // "9000". If no segment matches, the result is an empty string.
        for (String item : result.split(";")) {
            if (item.startsWith(key + "={")) {
                return item.substring(key.length() + 2, item.lastIndexOf("}"));
            }
        }
        return "";
    }
}
