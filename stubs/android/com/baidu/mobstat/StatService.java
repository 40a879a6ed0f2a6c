// Stand-in for Baidu Mobile Statistics (com.baidu.mobstat), which can't be had here:
// page sessions are not reported anywhere.
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
