/*
 * Lists shops from a search. Each row shows the store name, its product count, a distance or
 * no-location text, a button whose tag holds the shop's JSON for the activity's click handler, and
 * a grid of that shop's product pictures. The grid gets a fresh GoodsPicAdapter on every bind, and
 * tapping a picture opens the goods detail screen with that product's id. setData does not redraw,
 * so callers must notify after it.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.GoodsDetailActivity_;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.widget.MyGridView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class SearchShopResultAdapter extends BaseAdapter {
	
	private BaseActivity mActivity;
	private LayoutInflater mInflater;
	private JSONArray mJsonArray;
	private boolean hasLocation = false;

	public SearchShopResultAdapter(BaseActivity activity, JSONArray val) {
		mActivity = activity;
		mJsonArray = val;
		mInflater = LayoutInflater.from(activity);
	}
	
	public JSONArray getData() {
		return mJsonArray;
	}

	/**
	 * The location flag is replaced together with the array, so it always describes the current
	 * data.
	 */
	public void setData(JSONArray val, boolean hasLocation) {
		this.mJsonArray = val;
		this.hasLocation = hasLocation;
	}

	/**
	 * Needs a non-null array.
	 */
	public int getCount() {
		return mJsonArray.length();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertview, ViewGroup parent) {
		if (convertview == null) {
			convertview = mInflater.inflate(R.layout.item_search_shop, null);
			ItemView itemView = new ItemView();
			itemView.tv_shopname = (TextView) convertview.findViewById(R.id.tv_shopname);
			itemView.tv_goodsnum = (TextView) convertview.findViewById(R.id.tv_goodsnum);
			itemView.tv_distance = (TextView) convertview.findViewById(R.id.tv_distance);
			itemView.btn_search_goto_shop = (Button) convertview.findViewById(R.id.btn_search_goto_shop);
			itemView.myGridView = (MyGridView) convertview.findViewById(R.id.myGridView);
			convertview.setTag(itemView);
		}

		// Read from the tag after the inflate branch too, so new and recycled rows take the same
		// path.
		ItemView itemView = (ItemView) convertview.getTag();
		try {
			// Strict getters throw on a missing key; the catch below then leaves any views not yet
			// set showing the recycled row's old values.
			final JSONObject jsonObject = mJsonArray.getJSONObject(position);
			// Final so the grid's click listener can read the product list of this very shop.
			final JSONArray goodsPicJsonArray = jsonObject.getJSONArray("productList");
			itemView.tv_shopname.setText(jsonObject.getString("StoreName"));
			itemView.tv_goodsnum.setText(mActivity.getString(R.string.search_shop_num_unit, jsonObject.getInt("productNum")));
			
			if (hasLocation) {
				String distance = HttpHelper.getFormatDistance(mActivity, jsonObject.getDouble("distance"));
				itemView.tv_distance.setText(distance);
			} else {
				itemView.tv_distance.setText(mActivity.getString(R.string.search_no_location));
			}

			// Stored under a resource-id key, so the activity must read it with that same key.
			itemView.btn_search_goto_shop.setTag(R.string.getJsonKey0, jsonObject);
			itemView.btn_search_goto_shop.setOnClickListener(mActivity);
			
			// A new adapter on every bind replaces the one a recycled row had.
			GoodsPicAdapter goodsPicAdapter = new GoodsPicAdapter(mActivity, goodsPicJsonArray);
			itemView.myGridView.setAdapter(goodsPicAdapter);
			
			itemView.myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
				// This position is the tapped grid cell, not the shop row.
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					try {
						String ProductId = goodsPicJsonArray.getJSONObject(position).getString("productId");
						turnToGoodsDeatil(ProductId);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return convertview;
	}
	
	private static class ItemView {
		TextView tv_shopname;
		TextView tv_goodsnum;
		TextView tv_distance;
		Button btn_search_goto_shop;
		MyGridView myGridView;
	}
	
	/**
	 * Starts GoodsDetailActivity_ with the product id in the extras under "id".
	 */
	public void turnToGoodsDeatil(String id){
		Intent intent = new Intent(mActivity, GoodsDetailActivity_.class);
		Bundle data = new Bundle();
		data.putString("id", id);
		intent.putExtras(data);
		mActivity.startActivity(intent);
	}
}
