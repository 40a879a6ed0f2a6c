/*
 * Builds the Intent that opens CropImageActivity and reads back what it returns. Crop.of stores
 * the source Uri as the intent data and the destination under MediaStore.EXTRA_OUTPUT. asSquare
 * adds a flag, and start targets the activity class before launching for a result. After a
 * successful crop, getOutput reads the saved Uri from the result intent. After RESULT_ERROR,
 * getError reads the thrown exception.
 */
package com.welretra.taojibijiashenqi.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

/**
 * 图片裁剪入口：Crop.of(源, 目标).asSquare().start(...)，结果以REQUEST_CROP返回，
 * 成功为RESULT_OK并带输出Uri，失败为RESULT_ERROR并带异常。
 */
public class Crop {

	public static final int REQUEST_CROP = 6709;
	public static final int RESULT_ERROR = 404;

	static final String EXTRA_SQUARE = "square";
	static final String EXTRA_ERROR = "error";

	/**
	 * One intent is built up and handed out by getIntent, so later asSquare or start calls on the
	 * same Crop change and reuse that same object.
	 */
	private final Intent cropIntent;

	private Crop(Uri source, Uri destination) {
		cropIntent = new Intent();
		cropIntent.setData(source);
		cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, destination);
	}

	public static Crop of(Uri source, Uri destination) {
		return new Crop(source, destination);
	}

	/**
	 * 裁剪为居中的正方形
	 */
	public Crop asSquare() {
		// CropImageActivity reads this flag with a default of false, so leaving out asSquare keeps
		// the whole image.
		cropIntent.putExtra(EXTRA_SQUARE, true);
		return this;
	}

	public void start(Activity activity) {
		activity.startActivityForResult(getIntent(activity), REQUEST_CROP);
	}

	/**
	 * 结果返回到fragment的onActivityResult
	 */
	public void start(Context context, Fragment fragment) {
		fragment.startActivityForResult(getIntent(context), REQUEST_CROP);
	}

	/**
	 * The class has to be set before launch, so start calls this every time; the returned object
	 * is the shared cropIntent, not a copy.
	 */
	public Intent getIntent(Context context) {
		cropIntent.setClass(context, CropImageActivity.class);
		return cropIntent;
	}

	/**
	 * Reads the key CropImageActivity puts on success. It gives null if the intent has no such
	 * extra, for example after a cancel.
	 */
	public static Uri getOutput(Intent result) {
		return result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
	}

	public static Throwable getError(Intent result) {
		return (Throwable) result.getSerializableExtra(EXTRA_ERROR);
	}
}
