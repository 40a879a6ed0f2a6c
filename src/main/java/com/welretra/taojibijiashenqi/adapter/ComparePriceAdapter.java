/*
 * Binds a JSON array of per-store price entries to a list, one row per entry showing price,
 * distance and store name. getView reuses rows through the ItemView holder and hands each one to
 * fillDataOnView, which reads the entry at that position and formats its distance through
 * getFormatDistance. getCount caps the list at three rows until showMore(true) is called. Neither
 * showMore nor setData refreshes the list by itself, so a new count or new data appears only on
 * the next redraw, e.g. after notifyDataSetChanged.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.util.ZteUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComparePriceAdapter extends BaseAdapter {
	private static final String TAG = "HomeAdapter";
	private Context mcontext;
	/**
	 * Starts false, so a list of more than three entries is first shown collapsed.
	 */
	private boolean showmore = false;
	private JSONArray mJsonArrayPrice;

	public ComparePriceAdapter(Context pcontext, JSONArray jsonarray) {
		this.mcontext = pcontext;
		this.mJsonArrayPrice = jsonarray;
	}

	public void showMore(boolean showmore) {
		this.showmore = showmore;
	}

	public void setData(JSONArray newjsonarray) {
		this.mJsonArrayPrice = newjsonarray;
	}

	@Override
	public int getCount() {
		// For example, with five entries the count is 3 while collapsed and 5 when expanded; with
		// two entries it is 2 either way.
		if (this.mJsonArrayPrice.length() > 3) {
			if (showmore) {
				return this.mJsonArrayPrice.length();
			} else {
				return 3;
			}
		} else {
			return this.mJsonArrayPrice.length();
		}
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
		ItemView itemview;
		if (convertView == null) {
			itemview = new ItemView();
			convertView = LayoutInflater.from(mcontext).inflate(
					R.layout.item_compare_price, null);
			itemview.tv_price = (TextView) convertView
					.findViewById(R.id.tv_price);
			itemview.tv_store_distance = (TextView) convertView
					.findViewById(R.id.tv_store_distance);
			itemview.tv_store_name = (TextView) convertView
					.findViewById(R.id.tv_store_name);
			convertView.setTag(itemview);
		} else {
			itemview = (ItemView) convertView.getTag();
		}
		fillDataOnView(itemview, position);
		return convertView;
	}

	private static class ItemView {
		TextView tv_price;
		TextView tv_store_distance;
		TextView tv_store_name;
	}

	private void fillDataOnView(ItemView itemview, int postion) {
		try {
			// An entry that is not a JSON object throws here, and the catch below leaves the
			// recycled row's old text in place.
			JSONObject jo = mJsonArrayPrice.getJSONObject(postion);
			String goodsprice = ZteUtil.getUnitMoney(jo.optString("price"));
			String storedistance = jo.optString("distance");
			// optString yields an empty string for a missing key and the text "null" for a JSON
			// null, so both cases leave the distance blank.
			if (!TextUtils.isEmpty(storedistance)
					&& !storedistance.equals("null")) {
				storedistance = getFormatDistance(storedistance);
			} else {
				storedistance = "";
			}
			String storename = jo.optString("storeName");
			itemview.tv_price.setText("\uFFE5" + goodsprice);
			itemview.tv_store_distance.setText(storedistance);
			itemview.tv_store_name.setText(storename);
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The distance is in kilometres. Below 0.5 gives a fixed text. From 0.5 to under 10 it shows
	 * metres, e.g. 0.75 becomes "750米". 10 or more gives an empty string.
	 */
	private String getFormatDistance(String storedistance) throws JSONException {
		// Text that is not a number throws NumberFormatException, which the JSONException handler
		// in fillDataOnView does not catch. The int casts below truncate, so 1.2349 becomes 1234.
		Double minDistance = Double.valueOf(storedistance);
		String distance = "";
		// 小于0.5公里显示距离能哪家门店不超过500米
		if (minDistance < 0.5) {
			distance = mcontext.getString(R.string.search_distance_below_500);
		} else if (minDistance < 1) {
			// 大于500米，小于1000米显示为多少米
			distance = mcontext.getString(R.string.search_distance_m, (int) (minDistance * 1000));
		} else if (minDistance < 10) {
			// 大于1000米，小于10000米显示为多少米
			distance = mcontext.getString(R.string.search_distance_m, (int) (minDistance * 1000));
		}
		return distance;

	}

}
