/*
 * Callback handed a map from each chosen platform to its share-field map.
 */
package com.welretra.taojibijiashenqi.onekeyshare;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

public interface ThemeShareCallback {

	/** 执行分享 */
	void doShare(HashMap<Platform, HashMap<String, Object>> paramsMap);

}
