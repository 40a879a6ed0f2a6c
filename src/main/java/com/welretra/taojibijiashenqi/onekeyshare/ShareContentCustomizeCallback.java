/*
 * Callback that gets each platform and its share parameters so the caller can edit them.
 */
package com.welretra.taojibijiashenqi.onekeyshare;

import cn.sharesdk.framework.Platform;

/** 自定义的分享回调，用于动态设置分享参数 */
public interface ShareContentCustomizeCallback {
	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
