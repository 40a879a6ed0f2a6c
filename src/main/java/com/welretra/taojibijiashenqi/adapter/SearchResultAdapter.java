/*
 * Lists product search results from an org.json array. Each row shows name, sold count, formatted
 * price, store name and an image loaded by Universal Image Loader. The flag set with the data
 * decides whether a row shows the formatted distance or a fixed no-location text.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.UILApplication;
import com.welretra.taojibijiashenqi.util.ZteUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchResultAdapter extends BaseAdapter {

	BaseActivity mActivity;
	private JSONArray mJsonArray = null;
	/**
	 * Set only together with new data, so it always describes the current array.
	 */
	private boolean hasLocation = false;

	public SearchResultAdapter(BaseActivity activity, JSONArray val) {
		mActivity = activity;
		mJsonArray = val;
	}

	public JSONArray getData() {
		return mJsonArray;
	}

	/**
	 * Does not redraw; the caller must call notifyDataSetChanged.
	 */
	public void setData(JSONArray val, boolean hasLocation) {
		mJsonArray = val;
		this.hasLocation = hasLocation;
	}

	/**
	 * Needs a non-null array, from the constructor or setData.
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
		
		try {
			ItemView itemView;
			if (convertview == null) {
				itemView = new ItemView();
				convertview = LayoutInflater.from(mActivity)
						.inflate(R.layout.item_search_result, null);
				itemView.iv_product = (ImageView) convertview
						.findViewById(R.id.iv_product);
				itemView.tv_goods_name = (TextView) convertview
						.findViewById(R.id.tv_goods_name);
				itemView.tv_goods_price = (TextView) convertview
						.findViewById(R.id.tv_goods_price);
				itemView.tv_goods_sales = (TextView) convertview
						.findViewById(R.id.tv_goods_sales);
				itemView.tv_distance = (TextView) convertview
						.findViewById(R.id.tv_distance);
				itemView.tv_shopname = (TextView) convertview
						.findViewById(R.id.tv_shopname);
				convertview.setTag(itemView);
			} else {
				itemView = (ItemView) convertview.getTag();
			}

			// A missing key reads as empty, so no view keeps the recycled row's old value.
			JSONObject jo = mJsonArray.getJSONObject(position);
			itemView.tv_goods_name.setText(jo.optString(
					"productName"));

			itemView.tv_goods_sales.setText(mActivity.getString(
					R.string.search_sales_num, jo.optString("soldNum")));

			// The raw price string is formatted by ZteUtil.getUnitMoney and placed into the
			// unit-price string resource.
			itemView.tv_goods_price.setText(mActivity.getString(
					R.string.unit_price_¥,
					ZteUtil.getUnitMoney(jo.optString("productPrice"))));

			itemView.tv_shopname.setText(jo.optString("StoreName"));

			if (hasLocation) {
				// optDouble gives NaN when the distance key is missing.
				String distance = HttpHelper.getFormatDistance(mActivity,
						jo.optDouble("distance"));
				itemView.tv_distance.setText(distance);
			} else {
				itemView.tv_distance.setText(mActivity
						.getString(R.string.search_no_location));
			}

			// The shared display options from UILApplication are applied to every product image.
			DisplayImageOptions options = UILApplication.setOptions();
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.displayImage(jo.optString("productImage"),
					itemView.iv_product, options);
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertview;
	}

	private class ItemView {
		ImageView iv_product;
		public TextView tv_goods_name;
		public TextView tv_goods_price;
		public TextView tv_goods_sales;
		public TextView tv_distance;
		public TextView tv_shopname;
	}
}
