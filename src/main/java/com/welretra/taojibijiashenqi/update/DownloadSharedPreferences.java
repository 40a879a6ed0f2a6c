/*
 * Stores the update-download settings in their own private preferences file under a lazily created
 * singleton. Missing booleans read as false, and missing strings read as null.
 */
package com.welretra.taojibijiashenqi.update;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 升级下载用的配置, 与应用设置分开存放.
 * 键: usercheck, backgrouddown, shownotify (boolean); downloadedversion, downloadedsize, installurl (String).
 */
public class DownloadSharedPreferences {

    private static final String NAME = "download";
    private static DownloadSharedPreferences sInstance = null;
    private final SharedPreferences sp;

    private DownloadSharedPreferences(Context context) {
        // Uses the application context, so the singleton does not hold on to the context it was
        // first created with.
        sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used; later arguments are ignored once the instance
     * exists.
     */
    public static synchronized DownloadSharedPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DownloadSharedPreferences(context);
        }
        return sInstance;
    }

    public boolean getBooleanValue(String key) {
        return sp.getBoolean(key, false);
    }

    public void putBooleanValue(String key, boolean value) {
        // commit writes synchronously and returns only after the write finishes, so the value is
        // on disk when this returns.
        sp.edit().putBoolean(key, value).commit();
    }

    /**
     * 没有保存过时返回 null.
     */
    public String getStringValue(String key) {
        return sp.getString(key, null);
    }

    public void putStringValue(String key, String value) {
        sp.edit().putString(key, value).commit();
    }
}
