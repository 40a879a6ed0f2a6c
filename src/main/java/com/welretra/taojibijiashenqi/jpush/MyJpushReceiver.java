/*
 * Replaces JPush's own notification with a custom one: on a received message or notification it
 * reports the message id, fills a RemoteViews layout with title and alert text, and cancels the
 * notification JPush posted under the same id. The new notification's tap fires a
 * package-restricted broadcast whose "push" extra holds JPush's extra JSON, which is the same key
 * CustomReceiver reads.
 */
package com.welretra.taojibijiashenqi.jpush;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.api.JPushInterface;

import com.welretra.taojibijiashenqi.R;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class MyJpushReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		// A broadcast with no action is ignored before any comparison.
		if (TextUtils.isEmpty(action))
			return;
		if (action.equals(JPushInterface.ACTION_MESSAGE_RECEIVED)
				|| action.equals(JPushInterface.ACTION_NOTIFICATION_RECEIVED)) {
			processCustomMessage(context, extras);

		}

	}

	/**
	 * Runs for both the message and notification actions, so bundle is expected to carry JPush's
	 * id, title, alert and extra fields.
	 */
	private void processCustomMessage(Context context, Bundle bundle) {
		// 推送统计
		JPushInterface.reportNotificationOpened(context,
				bundle.getString(JPushInterface.EXTRA_MSG_ID));
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.view_push_notification); // 通知栏布局
		// 通知PushTitle
		String PushTitle = bundle
				.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		// An empty or missing title falls back to the app name.
		if (TextUtils.isEmpty(PushTitle)) {
			contentView.setTextViewText(R.id.tv_pushtitle,
					context.getString(R.string.app_name));
		} else {
			contentView.setTextViewText(R.id.tv_pushtitle, PushTitle);
		}
		// 通知PushContent
		String PushContent = bundle.getString(JPushInterface.EXTRA_ALERT);
		contentView.setTextViewText(R.id.tv_pushcontent, PushContent);
		NotificationManager manager = (NotificationManager) context
				.getSystemService(context.NOTIFICATION_SERVICE);
		// Bundle.getInt returns 0 when the id is absent, so a bundle without an id cancels
		// notification 0. This cancel has no tag, so it removes the untagged notification and not
		// the tagged one posted below.
		manager.cancel(bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID));
		// 更新notification
		String PushExtra = bundle.getString(JPushInterface.EXTRA_EXTRA);
		Intent intent = new Intent("com.welretra.taojibijiashenqi.action.jpush");
		// Setting the package keeps the broadcast inside this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra("push", PushExtra);
		// The notification id is the request code, so each notification keeps its own
		// PendingIntent and a tap delivers that notification's "push" extra.
		PendingIntent contentIntent = PendingIntent.getBroadcast(context,
				bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// DEFAULT_ALL turns on the default sound, vibration and lights, and auto-cancel removes
		// the notification once it is tapped.
		Notification mNotification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.ic_launcher).setDefaults(Notification.DEFAULT_ALL).setAutoCancel(true)
				.setTicker(PushContent).setContent(contentView)
				.setContentIntent(contentIntent).getNotification();
		// Posting under the package name as tag with the JPush id means a later push with the same
		// id replaces this entry.
		manager.notify(context.getPackageName(),
				bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID),
				mNotification);
	}
}
