/*
 * Declares an activity whose after-view hook does nothing.
 */
package com.welretra.taojibijiashenqi.activity;

import com.welretra.taojibijiashenqi.BaseActivity;

public class InfoGoodsDetail extends BaseActivity{
	@Override
	protected void onAfterView() {

	}
}
