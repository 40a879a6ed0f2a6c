/*
 * Static helpers for screens: version lookup, money formatting, dp-to-pixel conversion, phone
 * checks, browser and dial intents, a double-tap guard and QR code images. The only shared state
 * is lastClickTime, which every isFastDoubleClick call reads and then overwrites.
 */
package com.welretra.taojibijiashenqi.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * Small helpers shared by the screens.
 */
public class ZteUtil {

	/**
	 * Eleven digits, starting with 1 and then a digit from 3 to 9, such as 13812345678; spaces or
	 * a leading +86 fail.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");

	private static long lastClickTime;

	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		// A failed package lookup yields 0 here and an empty name below.
		return info == null ? 0 : info.versionCode;
	}

	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Two decimals; text that is not a number comes back as it is.
	 */
	public static String getUnitMoney(String money) {
		try {
			// Example: " 12.345 " becomes "12.35" and "5" becomes "5.00"; null or non-numeric text
			// throws here and is returned unchanged.
			return new BigDecimal(money.trim()).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
		} catch (Exception e) {
			return money;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel, so 150 dp at density 2.0 gives
		// 300.
		return (int) (dpValue * scale + 0.5f);
	}

	public static boolean isPhoneValid(String phone) {
		return !TextUtils.isEmpty(phone) && PHONE.matcher(phone).matches();
	}

	public static boolean hasBrowser(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/**
	 * True when called again within half a second.
	 */
	public static boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		boolean fast = time - lastClickTime < 500;
		// The time is stored on every call, so taps keep counting as fast while each one follows
		// the last within 500 ms.
		lastClickTime = time;
		return fast;
	}

	public static void call(Context context, String phone) {
		// ACTION_DIAL only opens the dialer with the number filled in, and NEW_TASK lets a
		// non-activity context start it.
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * A QR code of text, or null when it can't be made.
	 */
	public static Bitmap Create2DCode(Context context, String text) {
		int size = dip2px(context, 150);
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size);
			// Pixels go row by row at index y * size + x, the order createBitmap reads them.
			int[] pixels = new int[size * size];
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					pixels[y * size + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
		} catch (WriterException e) {
			return null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
