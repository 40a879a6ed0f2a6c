// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which can't be had here. Payment is
// billing and always ends unpaid: WeChat is not installed, so sendReq records the request
// (getLastReq, for tests) and returns false; no result ever comes back.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    private static BaseReq lastReq;

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                synchronized (WXAPIFactory.class) {
                    lastReq = req;
                }
                return false;
            }
        };
    }

    /** Test hook: the last request sent, or null. */
    public static synchronized BaseReq getLastReq() {
        return lastReq;
    }
}
