// Stand-in for the Alipay SDK (com.alipay.sdk), which can't be had here. Payment is billing
// and always ends unpaid: pay() records the order (getLastOrderInfo, for tests) and answers
// that the user cancelled (resultStatus 6001). Like the real one, call it off the main thread.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    private static String lastOrderInfo;

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean isShowPayLoading) {
        synchronized (PayTask.class) {
            lastOrderInfo = orderInfo;
        }
        return "resultStatus={6001};memo={用户取消};result={}";
    }

    /** Test hook: the last order string paid, or null. */
    public static synchronized String getLastOrderInfo() {
        return lastOrderInfo;
    }
}
