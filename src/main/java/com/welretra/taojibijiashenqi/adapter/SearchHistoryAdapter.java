/*
 * Shows the search history as a list whose first row is a header and whose other rows are stored
 * keywords, newest first. The count adds one for the header, but only when at least one entry
 * exists.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.R;

import org.json.JSONArray;
import org.json.JSONException;

public class SearchHistoryAdapter extends BaseAdapter {

	private JSONArray mJsonArray;
	private LayoutInflater mInflater;

	public SearchHistoryAdapter(Context context, JSONArray val) {
		mJsonArray = val;
		mInflater = LayoutInflater.from(context);
	}

	public JSONArray getData() {
		return mJsonArray;
	}

	/**
	 * Does not redraw; the caller must call notifyDataSetChanged.
	 */
	public void setData(JSONArray val) {
		mJsonArray = val;
	}

	public int getCount() {
		// Three entries give four rows, header plus three; an empty array gives zero rows, so no
		// header.
		return mJsonArray.length() == 0 ? 0 : mJsonArray.length() + 1;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertview, ViewGroup parent) {
		ItemView itemView;
		if (convertview == null) {// 第一次加载
			itemView = new ItemView();
			convertview = mInflater.inflate(R.layout.item_search_history, null);
			itemView.tv_search_history = (TextView) convertview
					.findViewById(R.id.tv_search_history);
			convertview.setTag(itemView);
		} else {
			itemView = (ItemView) convertview.getTag();
		}

		// Text size is set on both branches because a recycled view may move between header and
		// entry rows.
		if (position == 0) {
			itemView.tv_search_history.setText(R.string.search_history);
			itemView.tv_search_history.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		} else {
			// With three entries, row 1 reads index 2 and row 3 reads index 0.
			try {
				// newest entries first: row 1 shows the last element
				itemView.tv_search_history.setText(mJsonArray.getJSONObject(
						mJsonArray.length() - position).getString("search_history_keyword"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			itemView.tv_search_history.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}

		return convertview;
	}

	private static class ItemView {
		TextView tv_search_history;
	}

}
