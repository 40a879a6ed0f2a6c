/*
 * Handles the in-app broadcast carrying a "push" extra, which is a JSON string with "msgtype" and
 * "objectid" fields. For msgtype 1, and only while a login token is stored, it opens the goods
 * detail screen with the objectid as its "id" extra; otherwise nothing is launched.
 */
package com.welretra.taojibijiashenqi.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.welretra.taojibijiashenqi.activity.GoodsDetailActivity_;
import com.welretra.taojibijiashenqi.http.HttpConfigs;

import org.json.JSONObject;

public class CustomReceiver extends BroadcastReceiver{
	private String TAG="CustomReceiver";
	@Override
	public void onReceive(Context context, Intent intent) {
		try{
		String content=intent.getStringExtra("push");
		Log.d(TAG, "content : "+content);
			if (!TextUtils.isEmpty(content)){
				Bundle bundle = new Bundle();
				JSONObject object=new JSONObject(content);
				String msgtype=object.getString("msgtype");
				String objectid=object.getString("objectid");
				Intent launchIntent = null;
				// The type arrives as a string and is parsed to an int, so "1" selects the goods
				// case; a non-numeric value throws and is handled by the catch below.
				switch (Integer.parseInt(msgtype)) {
					case 1:
						// 商品消息
						if (!TextUtils.isEmpty(HttpConfigs.getToken(context))) {
							launchIntent = new Intent(context, GoodsDetailActivity_.class);
							Bundle bundle2 = new Bundle();
							bundle2.putString("id", objectid);
							launchIntent.putExtras(bundle2);
						} else {
							// No stored token means nothing is opened for this push.
							return;
						}
						break;
				}
				launchIntent.putExtras(bundle);
				// The context here is the receiver's context rather than an Activity, so the
				// new-task flag is required to start an activity from it.
				launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(launchIntent);
			}
		}catch(Exception ex){
			// Any exception, such as malformed JSON or a missing field, is only printed and the
			// push is dropped.
			ex.printStackTrace();
		}
	}
}
