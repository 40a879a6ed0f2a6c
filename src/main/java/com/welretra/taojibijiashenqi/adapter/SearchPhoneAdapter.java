/*
 * Lists an array of strings, one text row each, inflating a row once and caching its text view in
 * the tag.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.R;

public class SearchPhoneAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private String[] mStrArray;

	public SearchPhoneAdapter(Context context, String[] strArray) {
		mStrArray = strArray;
		mInflater = LayoutInflater.from(context);
	}

	public String[] getData() {
		return mStrArray;
	}

	/**
	 * Does not redraw; the caller must call notifyDataSetChanged.
	 */
	public void setData(String[] strArray) {
		mStrArray = strArray;
	}

	/**
	 * A null array counts as an empty list.
	 */
	public int getCount() {
		return mStrArray == null ? 0 : mStrArray.length;
	}

	/**
	 * No item objects or stable ids are offered; callers must index the array from getData
	 * themselves.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertview, ViewGroup parent) {
		ItemView itemView;
		if (convertview == null) {
			convertview = mInflater.inflate(R.layout.item_search_phone, null);
			itemView = new ItemView();
			itemView.tv_item = (TextView) convertview
					.findViewById(R.id.tv_item);
			convertview.setTag(itemView);
		} else {
			itemView = (ItemView) convertview.getTag();
		}
		itemView.tv_item.setText(mStrArray[position]);
		return convertview;
	}

	private static class ItemView {
		TextView tv_item;
	}
}
