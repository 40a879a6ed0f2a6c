/*
 * Lists shops from a JSON array, one row per shop, each with a single button whose clicks go to
 * the activity. Each button carries the shop's whole JSON object under the getJsonKey0 tag, so the
 * click handler can read any field of it. setData swaps the array without refreshing the list.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBaseAdapter extends BaseAdapter {

	private BaseActivity mActivity;
	private JSONArray mJsonArray;
	private LayoutInflater mInflater;

	public MyBaseAdapter(BaseActivity activity, JSONArray jsonArray) {
		mActivity = activity;
		mJsonArray = jsonArray;
		mInflater = LayoutInflater.from(mActivity);
	}

	public JSONArray getData(){
		return mJsonArray;
	}

	public void setData(JSONArray jsonArray){
		mJsonArray = jsonArray;
	}

	@Override
	public int getCount() {
		return mJsonArray.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ItemView itemView;
		if (convertView == null) {
			// Inflated without a parent, so the root layout parameters from the layout file are
			// not applied.
			convertView = mInflater.inflate(R.layout.item_search_shop, null);
			itemView = new ItemView();
			itemView.btn_search_goto_shop = (Button) convertView
					.findViewById(R.id.btn_search_goto_shop);

			convertView.setTag(itemView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}
		try {
			JSONObject jsonObject = mJsonArray
					.getJSONObject(position);
			// The tag and listener are set before the HotProducts lookup below, so a shop without
			// that array still gets a working button.
			itemView.btn_search_goto_shop.setTag(R.string.getJsonKey0,
					jsonObject);
			itemView.btn_search_goto_shop.setOnClickListener(mActivity);
			// throws when the shop has no "HotProducts" array
			jsonObject.getJSONArray("HotProducts");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private static class ItemView {

		Button btn_search_goto_shop;
	}
}
