/*
 * Returns the paths of the device's storage volumes by looking up the StorageManager method
 * getVolumePaths by name and invoking it through reflection.
 */
package com.welretra.taojibijiashenqi.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.storage.StorageManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** 通过反射调用StorageManager.getVolumePaths获取所有存储卷路径 */
@SuppressLint("NewApi")
public class SDUtil {
	public static String[] StorePathList(Context context) {
		String[] paths = null;
		StorageManager sm = (StorageManager)
				  context.getSystemService(Context.STORAGE_SERVICE);
		try {
			Method method = StorageManager.class.getMethod("getVolumePaths",
					new Class[0]);
			method.setAccessible(true);
			// If the lookup or the call fails, the exception is printed and null is returned, so
			// callers must check for null.
			paths = (String[]) method.invoke(sm, new Object[0]);
		} catch (NoSuchMethodException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return paths;
	}
}
