/*
 * Shows one progress notification per download URL and updates it as DownloadController passes on
 * status changes. Each status builds a fresh notification and posts it under the same id.
 * DOWNLOADING posts only when the whole-number percent changes. The last posted percent is the
 * only state kept between calls, and the method is synchronized.
 */
package com.welretra.taojibijiashenqi.update;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.welretra.taojibijiashenqi.R;

/**
 * 升级包下载的通知栏进度.
 */
public class DownloadNotifier {

    private static final String CHANNEL_ID = "download";
    private final ApkUtil apk;
    private final Context mContext;
    private final NotificationManager mManager;
    private final int mNotifyId;
    /**
     * Starts at -1 so the first DOWNLOADING update, even at 0%, is always posted.
     */
    private int mLastPercent = -1;

    public DownloadNotifier(ApkUtil apk, Context context) {
        this.apk = apk;
        // Holds the application context so the notifier does not keep an activity alive.
        mContext = context.getApplicationContext();
        mManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id comes from the URL's hash, so the same URL always updates the same notification.
        // A null URL hashes the text "null".
        mNotifyId = String.valueOf(apk.url).hashCode();
        // On API 26 and later a notification must use a channel, so the channel is created before
        // anything is posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    mContext.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    /**
     * 由 DownloadController 在下载线程中调用. 下载中只在百分比变化时更新通知.
     */
    public synchronized void onStatusChanged(DownloadStatus status) {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);
        builder.setSmallIcon(R.drawable.ic_launcher).setContentTitle(mContext.getString(R.string.app_name));
        switch (status) {
            case WAIT_DOWNLOAD:
                // Resetting here makes the first progress after a restart post even if the percent
                // equals the old one.
                mLastPercent = -1;
                builder.setContentText(mContext.getString(R.string.DownloadNotifier_download_pre))
                        .setProgress(100, 0, true).setOngoing(true);
                break;
            case DOWNLOADING:
                // The percent uses long arithmetic. For example, offset 512000 of size 2048000
                // gives 25. A size of zero or less gives 0 rather than dividing by zero.
                int percent = apk.size > 0 ? (int) (apk.offset * 100 / apk.size) : 0;
                // Skipping unchanged percents avoids reposting the notification for every chunk
                // written.
                if (percent == mLastPercent) {
                    return;
                }
                mLastPercent = percent;
                builder.setContentText(mContext.getString(R.string.DownloadNotifier_downloading) + " " + percent + "%")
                        .setProgress(100, percent, false).setOngoing(true);
                break;
            case DOWNLOAD_VALID:
                // The finished and failed notices are no longer ongoing and close when tapped.
                builder.setContentText(mContext.getString(R.string.DownloadNotifier_download_finish)).setAutoCancel(true);
                break;
            case DOWNLOAD_FAILED:
                builder.setContentText(mContext.getString(R.string.DownloadNotifier_download_fail)).setAutoCancel(true);
                break;
        }
        mManager.notify(mNotifyId, builder.build());
    }
}
