/*
 * Starts DownloadThread tasks on a shared cached thread pool and tracks which URLs are in
 * progress. execute refuses a URL already in the list. removeDownloadingList frees it again. All
 * three methods use the same lock.
 */
package com.welretra.taojibijiashenqi.update;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载任务的执行: 每个下载地址同时只有一个 DownloadThread 在运行.
 */
public class DownloadExcutor {

    private static DownloadExcutor sInstance = null;
    /**
     * A cached pool creates threads as they are needed, so separate URLs download in parallel.
     */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final List<String> mDownloadingList = new ArrayList<String>();// 正在下载的地址

    private DownloadExcutor() {
    }

    public static synchronized DownloadExcutor getInstance() {
        if (sInstance == null) {
            sInstance = new DownloadExcutor();
        }
        return sInstance;
    }

    /**
     * 加入下载列表并开始下载; 该升级包已在下载时返回 false.
     */
    public synchronized boolean execute(ApkUtil apk, Context context) {
        // The check and the add happen under one lock, so two concurrent calls for the same URL
        // cannot both start a thread.
        if (mDownloadingList.contains(apk.url)) {
            return false;
        }
        mDownloadingList.add(apk.url);
        mExecutor.execute(new DownloadThread(apk, context));
        return true;
    }

    public synchronized boolean hasTask(ApkUtil apk) {
        return mDownloadingList.contains(apk.url);
    }

    /**
     * Until this is called for a URL, execute keeps returning false for it and hasTask keeps
     * returning true.
     */
    public synchronized void removeDownloadingList(String url) {
        mDownloadingList.remove(url);
    }
}
