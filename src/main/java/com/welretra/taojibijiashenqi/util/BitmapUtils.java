/*
 * Reads pictures at a reduced size: decodeSampledBitmapFromFilePath shrinks the decode in powers
 * of two, compressImage re-encodes as JPEG with falling quality and decodes the result, and
 * Bitmap2Bytes returns full-quality JPEG bytes.
 */
package com.welretra.taojibijiashenqi.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

/**
 * Shrinks pictures before upload.
 */
public class BitmapUtils {

	private static final int MAX_SIDE = 800;

	private static final int MAX_BYTES = 200 * 1024;

	public static Bitmap decodeSampledBitmapFromFilePath(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call fills only outWidth and outHeight, which the loop
		// below needs before the real decode.
		BitmapFactory.decodeFile(path, options);
		int sample = 1;
		// Example: for 3200x2400, 3200/2 and 3200/4 are still at least 800, so sample ends at 4
		// and the decode is about 800x600.
		while (options.outWidth / (sample * 2) >= MAX_SIDE || options.outHeight / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Lowers the JPEG quality until the picture fits MAX_BYTES.
	 */
	public static Bitmap compressImage(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int quality = 100;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		// Quality steps 100, 90, and so on, and stops at 10 even when the JPEG is still over
		// MAX_BYTES.
		while (out.size() > MAX_BYTES && quality > 10) {
			out.reset();
			quality -= 10;
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		}
		byte[] bytes = out.toByteArray();
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		return out.toByteArray();
	}
}
