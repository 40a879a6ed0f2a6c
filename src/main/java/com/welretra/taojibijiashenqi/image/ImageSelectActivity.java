/*
 * Shows all external-storage images in a grid and lets the user pick them. The image paths are
 * loaded once into mImages, and the adapter and click handler both index that list by grid
 * position. In multi-select mode, taps toggle paths in mSelected up to mMaxCount, and the commit
 * button shows the count and returns the list. In single mode the commit button and checkmarks are
 * hidden, and the first tap returns that one path. Back returns RESULT_CANCELED.
 */
package com.welretra.taojibijiashenqi.image;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.welretra.taojibijiashenqi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 多图选择：列出手机中的图片，选好后点完成，以"select_result"（ArrayList&lt;String&gt;）返回RESULT_OK。
 * 单选模式下点一张图即返回。
 */
public class ImageSelectActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	public static final String EXTRA_MAX_COUNT = "max_select_count";
	public static final String EXTRA_SINGLE = "single";
	public static final String EXTRA_DEFAULT_LIST = "default_list";
	public static final String EXTRA_RESULT = "select_result";

	/**
	 * Upper limit on mSelected in multi mode; it defaults to 9 when the extra is absent.
	 */
	private int mMaxCount;
	private boolean mSingle;
	/**
	 * Every path from the media query, in the grid's order; grid positions index into it directly.
	 */
	private final List<String> mImages = new ArrayList<String>();
	/**
	 * Returned as the result. It can start out longer than mMaxCount if the preset list was,
	 * because only additions are checked against the limit.
	 */
	private ArrayList<String> mSelected = new ArrayList<String>();
	private ImageAdapter mAdapter;
	private Button mCommit;

	/**
	 * @param selected 已选的图片，可为null
	 */
	public static Intent getIntent(Context context, int maxCount, boolean single, ArrayList<String> selected) {
		Intent intent = new Intent(context, ImageSelectActivity.class);
		intent.putExtra(EXTRA_MAX_COUNT, maxCount);
		intent.putExtra(EXTRA_SINGLE, single);
		if (selected != null) {
			intent.putStringArrayListExtra(EXTRA_DEFAULT_LIST, selected);
		}
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_image_select);
		Intent intent = getIntent();
		// With no EXTRA_MAX_COUNT the limit is 9.
		mMaxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 9);
		mSingle = intent.getBooleanExtra(EXTRA_SINGLE, false);
		ArrayList<String> defaults = intent.getStringArrayListExtra(EXTRA_DEFAULT_LIST);
		if (defaults != null) {
			mSelected.addAll(defaults);
		}

		findViewById(R.id.btn_back).setOnClickListener(this);
		mCommit = (Button) findViewById(R.id.commit);
		mCommit.setOnClickListener(this);
		// The button is hidden in single mode, but updateCommit still gives it a label.
		mCommit.setVisibility(mSingle ? View.GONE : View.VISIBLE);
		// Must run after mCommit is assigned, since it writes to the button.
		updateCommit();

		// Loads the paths before the adapter is created, so its first getCount already sees the
		// full list.
		loadImages();
		GridView grid = (GridView) findViewById(R.id.grid);
		mAdapter = new ImageAdapter();
		grid.setAdapter(mAdapter);
		grid.setOnItemClickListener(this);
	}

	/**
	 * 按加入时间倒序读取外部存储中的图片
	 */
	private void loadImages() {
		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED + " DESC");
		if (cursor == null) {
			return;
		}
		int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		while (cursor.moveToNext()) {
			String path = cursor.getString(index);
			// Rows with no path are skipped, so mImages holds only non-null strings.
			if (path != null) {
				mImages.add(path);
			}
		}
		cursor.close();
	}

	private void updateCommit() {
		// Example: with 3 chosen and the default limit the label reads 完成(3/9).
		mCommit.setText("完成(" + mSelected.size() + "/" + mMaxCount + ")");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		String path = mImages.get(position);
		if (mSingle) {
			// Clears first, so the result holds just the tapped path even if defaults were passed
			// in.
			mSelected.clear();
			mSelected.add(path);
			finishWithResult();
			return;
		}
		// A second tap on a selected image removes it. Removing is allowed even at the limit.
		if (mSelected.contains(path)) {
			mSelected.remove(path);
		} else if (mSelected.size() >= mMaxCount) {
			Toast.makeText(this, getString(R.string.msg_amount_limit, mMaxCount), Toast.LENGTH_SHORT).show();
			return;
		} else {
			mSelected.add(path);
		}
		updateCommit();
		// Redraws the cells so each checkmark matches mSelected.
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			setResult(RESULT_CANCELED);
			finish();
			break;
		case R.id.commit:
			finishWithResult();
			break;
		}
	}

	private void finishWithResult() {
		Intent data = new Intent();
		// Passes the live mSelected list, so it holds whatever was selected when the button was
		// pressed or the single tap came in.
		data.putStringArrayListExtra(EXTRA_RESULT, mSelected);
		setResult(RESULT_OK, data);
		finish();
	}

	private class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mImages.size();
		}

		@Override
		public String getItem(int position) {
			return mImages.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(ImageSelectActivity.this).inflate(R.layout.list_item_image,
						parent, false);
			}
			String path = mImages.get(position);
			ImageView image = (ImageView) convertView.findViewById(R.id.image);
			ImageView checkmark = (ImageView) convertView.findViewById(R.id.checkmark);
			// Thumbnails are loaded from the file path at 200x200, center-cropped; ic_default
			// shows while loading and on failure.
			Picasso.with(ImageSelectActivity.this).load(new File(path)).resize(200, 200).centerCrop()
					.placeholder(R.drawable.ic_default).error(R.drawable.ic_default).into(image);
			// Checkmarks exist only in multi mode. Their icon is recomputed on every bind, so
			// recycled views never keep a stale state.
			if (mSingle) {
				checkmark.setVisibility(View.GONE);
			} else {
				checkmark.setVisibility(View.VISIBLE);
				checkmark.setImageResource(mSelected.contains(path) ? R.drawable.btn_selected
						: R.drawable.btn_unselected);
			}
			return convertView;
		}
	}
}
