/*
 * Converts between local file paths and Uris. file: Uris and Uris with no scheme give their path
 * directly. content: Uris are resolved by querying the media DATA column.
 */
package com.welretra.taojibijiashenqi.image;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 图片路径与Uri的转换
 */
public class FileUtils {

	/**
	 * 本地路径转为file: Uri
	 */
	public static Uri getUri(String filePath) {
		return Uri.fromFile(new File(filePath));
	}

	/**
	 * file:或content: Uri转为本地路径，取不到时返回null
	 */
	public static String getRealFilePath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		String scheme = uri.getScheme();
		// A Uri with no scheme is treated as a bare path.
		if (scheme == null || "file".equals(scheme)) {
			return uri.getPath();
		}
		if ("content".equals(scheme)) {
			String path = null;
			// Only the first row is read. A null cursor, an empty result or a missing DATA column
			// all leave path as null.
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (index > -1) {
						path = cursor.getString(index);
					}
				}
				cursor.close();
			}
			return path;
		}
		// Schemes other than file and content are not resolved.
		return null;
	}
}
