// Stand-in for the Baidu Map SDK route utilities (com.baidu.mapapi.utils.route), which can't be
// had here. Opening a driving route hands it to the Baidu Maps navigation app, which can't run
// here: the route is recorded (getLastRoute(), for tests) and reported as opened.
package com.baidu.mapapi.utils.route;

import android.content.Context;

public class BaiduMapRoutePlan {

    private static RouteParaOption lastRoute;

    public static boolean openBaiduMapDrivingRoute(RouteParaOption option, Context context) {
        lastRoute = option;
        return true;
    }

    /** The last route opened, or null. */
    public static RouteParaOption getLastRoute() {
        return lastRoute;
    }
}
