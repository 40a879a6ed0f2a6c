// Stand-in for the UnionPay payment plugin (com.unionpay), which can't be had here. Payment is
// billing and always ends unpaid: startPay starts the plugin activity
// com.unionpay.uppay.PayActivity for result (requestCode 10), which answers "pay_result" =
// "cancel" at once. The trade number is recorded (getLastTn, for tests).
package com.unionpay;

import android.app.Activity;
import android.content.Intent;

import com.unionpay.uppay.PayActivity;

public class UPPayAssistEx {

    public static final int PLUGIN_VALID = 0;
    public static final int REQUEST_CODE = 10;

    private static String lastTn;

    public static int startPay(Activity activity, String spId, String sysProvider, String tn, String mode) {
        synchronized (UPPayAssistEx.class) {
            lastTn = tn;
        }
        Intent intent = new Intent(activity, PayActivity.class);
        intent.putExtra("tn", tn);
        intent.putExtra("mode", mode);
        activity.startActivityForResult(intent, REQUEST_CODE);
        return PLUGIN_VALID;
    }

    /** Test hook: the last trade number paid, or null. */
    public static synchronized String getLastTn() {
        return lastTn;
    }
}
