// Stand-in for the JPush SDK (cn.jpush.android), which can't be had here. There is no push
// service: init/resume/stop only keep the state (isPushStopped), and a push reaches the app as
// the broadcast the service would send, with ACTION_MESSAGE_RECEIVED or
// ACTION_NOTIFICATION_RECEIVED and the EXTRA_* keys below (the manifest registers the receiver
// for both actions). Opened notifications are recorded (getReportedMessageIds, for tests).
package cn.jpush.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class JPushInterface {

    public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
    public static final String EXTRA_NOTIFICATION_TITLE = "cn.jpush.android.NOTIFICATION_CONTENT_TITLE";
    public static final String EXTRA_ALERT = "cn.jpush.android.ALERT";
    public static final String EXTRA_NOTIFICATION_ID = "cn.jpush.android.NOTIFICATION_ID";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    private static boolean stopped = true;
    private static final List<String> reportedMessageIds = new ArrayList<String>();

    public static void setDebugMode(boolean debug) {
    }

    public static void init(Context context) {
        stopped = false;
    }

    public static void resumePush(Context context) {
        stopped = false;
    }

    public static void stopPush(Context context) {
        stopped = true;
    }

    public static boolean isPushStopped(Context context) {
        return stopped;
    }

    public static synchronized void reportNotificationOpened(Context context, String msgId) {
        reportedMessageIds.add(msgId);
    }

    /** Test hook: the message ids reported as opened, in order. */
    public static synchronized List<String> getReportedMessageIds() {
        return new ArrayList<String>(reportedMessageIds);
    }
}
