/*
 * Wraps one private preferences file for typed reads and writes. Each getInstance call builds a
 * new wrapper over the same file, and every put or remove is written with commit, which finishes
 * the write before returning.
 */
package com.welretra.taojibijiashenqi.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, one preferences file.
 */
public class SharedPreferencesUtil {

	private static final String NAME = "taojibijia";

	private final SharedPreferences sp;

	private SharedPreferencesUtil(Context context) {
		// The file is opened through the application context, and the passed context is not kept.
		sp = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static SharedPreferencesUtil getInstance(Context context) {
		return new SharedPreferencesUtil(context);
	}

	/**
	 * Missing keys give null here, false for booleans, 0 for longs and 1 for ints.
	 */
	public String getStringValue(String key) {
		return sp.getString(key, null);
	}

	public String getStringValue(String key, String def) {
		return sp.getString(key, def);
	}

	public void putStringValue(String key, String value) {
		// The boolean that commit returns is dropped, so callers cannot tell whether the write
		// succeeded.
		sp.edit().putString(key, value).commit();
	}

	public boolean getBooleanValue(String key) {
		return sp.getBoolean(key, false);
	}

	public boolean getBooleanValue(String key, boolean def) {
		return sp.getBoolean(key, def);
	}

	public void putBooleanValue(String key, boolean value) {
		sp.edit().putBoolean(key, value).commit();
	}

	public long getLongValue(String key) {
		return sp.getLong(key, 0);
	}

	public void putLongValue(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	/**
	 * 1 is the default: no pending WeChat pay result.
	 */
	public int getIntegerValue(String key) {
		return sp.getInt(key, 1);
	}

	public void putIntegerValue(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	public void removePreference(String key) {
		sp.edit().remove(key).commit();
	}
}
