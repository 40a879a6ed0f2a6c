// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which can't be had here:
// the API object.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
