/*
 * Shows the feedback screen, and its button opens the dialer with the phone number taken from a
 * string resource.
 */
package com.welretra.taojibijiashenqi.activity.myinfo;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * 意见与反馈Activity
 * 
 */
@EActivity(R.layout.activity_feedback)
public class FeedbackActivity extends BaseActivity {

	private static final String TAG = "FeedbackActivity";

	@Click
	void btn_feedback() {
		// For a resource like 电话：123 the text after the full-width colon gives 123; without that
		// colon indexOf yields -1, so the whole text is dialled.
		String feedbckPhone = getString(R.string.feedback_phone);
		// 取全角冒号之后的电话号码
		String phone = feedbckPhone.substring(feedbckPhone.indexOf("：")+1);
		Log.i(TAG, "phone = " + phone);
		// ACTION_DIAL opens the dialer with the number, as the app's other phone links do, and
		// needs no permission.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		startActivity(intent);
	}

	@Override
	@AfterViews
	protected void onAfterView() {
		setTopViewTitleBack(getString(R.string.myinfo_feedback));
	}

}
