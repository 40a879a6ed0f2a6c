/*
 * Feeds a grid of selected-image thumbnails. While fewer than mMaxCount paths are held, one extra
 * cell is added after them for adding images. add replaces the whole list and refreshes. isAddItem
 * tells callers which position is the extra cell, and getItem gives null for it.
 */
package com.welretra.taojibijiashenqi.image;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.welretra.taojibijiashenqi.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 已选图片的缩略图网格；未选满时最后一格为“添加图片”。
 */
public class SelectImageAdapter extends BaseAdapter {

	private final Context mContext;
	private final int mMaxCount;
	private final List<String> mPaths = new ArrayList<String>();

	public SelectImageAdapter(Context context, int maxCount) {
		mContext = context;
		mMaxCount = maxCount;
	}

	/**
	 * 以paths替换当前显示的图片
	 */
	public void add(List<String> paths) {
		// Replaces rather than appends; passing null empties the grid, which then shows only the
		// add cell (when mMaxCount is above zero).
		mPaths.clear();
		if (paths != null) {
			mPaths.addAll(paths);
		}
		notifyDataSetChanged();
	}

	/**
	 * position是否为“添加图片”格
	 */
	public boolean isAddItem(int position) {
		// The add cell always sits right after the last path. It only shows up when getCount
		// includes it.
		return position == mPaths.size();
	}

	@Override
	public int getCount() {
		// With mMaxCount 9, 3 paths give 4 cells (the last one adds), and 9 paths give exactly 9
		// cells with no add cell.
		return mPaths.size() < mMaxCount ? mPaths.size() + 1 : mPaths.size();
	}

	@Override
	public String getItem(int position) {
		// The add cell has no path, so callers have to check for null or use isAddItem.
		return isAddItem(position) ? null : mPaths.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_select_item, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		if (isAddItem(position)) {
			// Cancels any Picasso load still pending for this recycled ImageView, so an older
			// thumbnail cannot land on top of the add icon.
			Picasso.with(mContext).cancelRequest(image);
			image.setImageResource(R.drawable.wish_add_picture);
		} else {
			Picasso.with(mContext).load(new File(mPaths.get(position))).resize(200, 200).centerCrop()
					.placeholder(R.drawable.ic_default).error(R.drawable.ic_default).into(image);
		}
		return convertView;
	}
}
