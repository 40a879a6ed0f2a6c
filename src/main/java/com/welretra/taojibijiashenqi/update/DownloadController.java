/*
 * Routes download status updates to the DownloadNotifier registered for the same download URL. It
 * is a lazily created process-wide singleton. Registration and lookup share its lock, and the
 * notifier is called outside that lock.
 */
package com.welretra.taojibijiashenqi.update;

import android.content.Context;

import java.util.HashMap;

/**
 * 下载状态的分发: 下载线程上报的状态转给为该下载地址注册的通知.
 */
public class DownloadController {

    private static DownloadController sController = null;
    /**
     * One notifier per URL key; a status for a URL with no entry is ignored.
     */
    private final HashMap<String, DownloadNotifier> mNotifiers = new HashMap<String, DownloadNotifier>();

    private DownloadController() {
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances with separate maps.
     */
    public static synchronized DownloadController getController() {
        if (sController == null) {
            sController = new DownloadController();
        }
        return sController;
    }

    /**
     * 为下载地址注册通知, 同一地址后注册的替换先注册的.
     */
    public synchronized void registController(DownloadNotifier notifier, String url) {
        mNotifiers.put(url, notifier);
    }

    public void notifyController(ApkUtil apk, DownloadStatus status, Context context) {
        DownloadNotifier notifier;
        // Only the map lookup is locked; onStatusChanged runs after the lock is released, so a
        // slow notification update cannot hold up registrations.
        synchronized (this) {
            notifier = mNotifiers.get(apk.url);
        }
        if (notifier != null) {
            notifier.onStatusChanged(status);
        }
    }
}
