// Stand-in for the WeChat SDK (com.tencent.mm.sdk), which can't be had here:
// the base of requests sent to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}
