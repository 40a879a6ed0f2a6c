/*
 * Decodes the image at the intent's data Uri, shows it, and writes it as JPEG to the EXTRA_OUTPUT
 * Uri when the done button is pressed. The image is decoded once in onCreate, downsampled so its
 * long side is at most MAX_SIZE, and kept in mCropped until saving. Cancel returns
 * RESULT_CANCELED. Any failure while decoding or saving goes through setResultError, which sets
 * the result and finishes the activity.
 */
package com.welretra.taojibijiashenqi.image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.welretra.taojibijiashenqi.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 裁剪界面：读取源图，asSquare时取居中正方形，否则取整图，预览后点完成写为JPEG到目标Uri。
 * 出错时以Crop.RESULT_ERROR返回，异常放在Crop.EXTRA_ERROR中。
 */
public class CropImageActivity extends Activity implements View.OnClickListener {

	/** 解码后长边的上限 */
	private static final int MAX_SIZE = 1024;

	/**
	 * Destination taken from the launching intent; onSave writes to it and echoes it back in the
	 * result.
	 */
	private Uri mSaveUri;
	private Bitmap mCropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crop__activity_crop);
		findViewById(R.id.btn_done).setOnClickListener(this);
		findViewById(R.id.btn_cancel).setOnClickListener(this);

		Intent intent = getIntent();
		mSaveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		try {
			// If decoding throws, the activity finishes with the error and the preview is never
			// set.
			mCropped = crop(intent.getData(), intent.getBooleanExtra(Crop.EXTRA_SQUARE, false));
		} catch (Exception e) {
			setResultError(e);
			return;
		}
		((ImageView) findViewById(R.id.crop_image)).setImageBitmap(mCropped);
	}

	private Bitmap crop(Uri source, boolean square) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight without allocating pixels. That stream
		// is used up, which is why a second stream is opened later for the real decode.
		options.inJustDecodeBounds = true;
		InputStream in = getContentResolver().openInputStream(source);
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		int sample = 1;
		// Doubles the sample until the long side fits. For 4000x3000 that goes 1 (4000), 2 (2000),
		// 4 (1000 ≤ 1024), so the image decodes at about 1000x750.
		while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIZE) {
			sample *= 2;
		}
		// A fresh Options object drops inJustDecodeBounds; otherwise the second decode would
		// return no bitmap.
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		in = getContentResolver().openInputStream(source);
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
		in.close();
		// decodeStream returns null for data it cannot decode.
		if (bitmap == null) {
			throw new IOException("无法读取该图片");
		}
		if (!square) {
			return bitmap;
		}
		// Takes the shorter side and centres the square on the longer one. For 1000x750, size is
		// 750, x starts at (1000-750)/2 = 125 and y at 0.
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2,
				(bitmap.getHeight() - size) / 2, size, size);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_done:
			onSave();
			break;
		case R.id.btn_cancel:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
	}

	private void onSave() {
		try {
			// Saving happens only on a button press, so the decoded bitmap must still be in
			// mCropped at this point.
			OutputStream out = getContentResolver().openOutputStream(mSaveUri);
			// Quality 90 on the 0–100 JPEG scale.
			mCropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (Exception e) {
			setResultError(e);
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, mSaveUri));
		finish();
	}

	/**
	 * Puts the Throwable into the result as a Serializable, which is how Crop.getError reads it
	 * back.
	 */
	private void setResultError(Throwable e) {
		setResult(Crop.RESULT_ERROR, new Intent().putExtra(Crop.EXTRA_ERROR, e));
		finish();
	}
}
