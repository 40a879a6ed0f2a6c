package com.welretra.taojibijiashenqi.onekeyshare;

/** 快捷分享的界面主题 */
public enum OnekeyShareTheme {
	/** 经典样式 */
	CLASSIC,

	/** 天蓝样式 */
	SKYBLUE
}
