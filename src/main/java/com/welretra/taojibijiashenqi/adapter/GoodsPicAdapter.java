/*
 * Fills an AbsListView with product thumbnails from a JSON array, one cell per entry, loading each
 * entry's "productImage" address through the application's image loader. New cells are inflated
 * once and fixed at 112 dp square, converted to pixels with ZteUtil.dip2px. Recycled cells reuse
 * their ImageView through the ItemView holder. getItem and getItemId carry no data.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.MyApplication_;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.util.ZteUtil;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressLint("InflateParams")
public class GoodsPicAdapter extends BaseAdapter {

	private BaseActivity mActivity;
	private LayoutInflater mInflater;
	private JSONArray mJsonArray;

	public GoodsPicAdapter(BaseActivity activity, JSONArray jsonArray) {
		mActivity = activity;
		mInflater = LayoutInflater.from(mActivity);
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
			convertView = mInflater.inflate(R.layout.item_goods_pic, null);
			// The size is set only when a cell is first inflated; recycled cells keep it.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(
					ZteUtil.dip2px(mActivity, 112),
					ZteUtil.dip2px(mActivity, 112));
			convertView.setLayoutParams(params);
			itemView = new ItemView();
			itemView.iv_goods_pic = (ImageView) convertView
					.findViewById(R.id.iv_goods_pic);

			convertView.setTag(itemView);
		} else {
			itemView = (ItemView) convertView.getTag();
		}
		// If "productImage" is missing, the empty address clears the cell, so a recycled view does
		// not keep the image it last showed.
		try {
			String imgUrl = mJsonArray.getJSONObject(position).optString(
					"productImage");
			MyApplication_.getInstance().displayImage(imgUrl,
					itemView.iv_goods_pic);
		} catch (JSONException e) {
			// An entry that is not a JSON object leaves the recycled cell showing its previous
			// image.
			e.printStackTrace();
		}
		return convertView;
	}

	private static class ItemView {
		ImageView iv_goods_pic;
	}
}
