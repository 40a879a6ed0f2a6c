/*
 * Shows two product sections in one list: phone goods from one JSON array first, then points goods
 * from a second array. getView sends positions below the phone count to addPhoneView and the rest
 * to addIntegralView, which indexes its array by position minus the phone count. Each builder
 * keeps its holder under its own tag key and shows a section title only on the section's first
 * row. It hands clicks on the buy button and on the row to the fragment, with the item id tagged
 * on. The setters swap arrays without refreshing the list.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.BaseFragment;
import com.welretra.taojibijiashenqi.MyApplication_;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.util.ZteUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class HomeAdapter extends BaseAdapter {

	private BaseFragment mFragment;
	private LayoutInflater mInflater;
	private JSONArray mJsonArrayPhone;
	private JSONArray mJsonArrayIntegral;

	public HomeAdapter(BaseFragment fragment, JSONArray jsonArrayPhone,
			JSONArray jsonArrayIntegral) {
		mFragment = fragment;
		mJsonArrayPhone = jsonArrayPhone;
		mJsonArrayIntegral = jsonArrayIntegral;
		// Needs the fragment attached when constructed, since getActivity supplies the context for
		// the inflater.
		mInflater = LayoutInflater.from(mFragment.getActivity());
	}

	public void setJsonArrayPhone(JSONArray jsonArray) {
		mJsonArrayPhone = jsonArray;
	}

	public JSONArray getJsonArrayPhone(){
		return mJsonArrayPhone;
	}

	public void setJsonArrayIntegral(JSONArray jsonArray) {
		mJsonArrayIntegral = jsonArray;
	}

	@Override
	public int getCount() {
		// For example, four phone items and three points items give seven rows. Rows 0 to 3 are
		// phones, and rows 4 to 6 are points items at indexes 0 to 2.
		return mJsonArrayPhone.length() + mJsonArrayIntegral.length();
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
		// String resource ids serve only as tag keys here. setTag with a key needs a resource id,
		// and these meet that rule.
		return position < mJsonArrayPhone.length() ? addPhoneView(convertView,
				R.string.getViewKey0, position) : addIntegralView(convertView,
				R.string.getViewKey1, position);
	}

	private View addIntegralView(View convertView, int key, int position) {
		IntegralView integralView;
		// The adapter declares no view types, so this keyed check keeps the two row kinds apart. A
		// recycled phone row has no holder under this key, so it is dropped and a points row is
		// inflated instead.
		if (convertView != null && convertView.getTag(key) != null) {
			integralView = (IntegralView) convertView.getTag(key);
		} else {
			convertView = mInflater.inflate(R.layout.item_home_integral, null);
			integralView = new IntegralView();
			integralView.ll_home_integral_title = (LinearLayout) convertView
					.findViewById(R.id.ll_home_integral_title);
			integralView.rl_goods_integral = (RelativeLayout) convertView
					.findViewById(R.id.rl_goods_integral);
			integralView.iv_goods_pic = (ImageView) convertView
					.findViewById(R.id.iv_goods_pic);
			integralView.tv_goods_name = (TextView) convertView
					.findViewById(R.id.tv_goods_name);
			integralView.tv_goods_price = (TextView) convertView
					.findViewById(R.id.tv_goods_price);
			integralView.tv_goods_integral = (TextView) convertView
					.findViewById(R.id.tv_goods_integral);
			integralView.btn_home_integral_buy = (Button) convertView
					.findViewById(R.id.btn_home_integral_buy);

			convertView.setTag(key, integralView);
		}
		// Only the first points row shows the section title, e.g. position 4 when there are four
		// phone items.
		if (position == mJsonArrayPhone.length()) {
			integralView.ll_home_integral_title.setVisibility(View.VISIBLE);
		} else {
			integralView.ll_home_integral_title.setVisibility(View.GONE);
		}
		try {
			// Subtracting the phone count maps the list position to an index in the points array.
			JSONObject jo = mJsonArrayIntegral.getJSONObject(position
					- mJsonArrayPhone.length());
			String id = jo.getString("id");
			MyApplication_.getInstance().displayImage(jo.getString("img_url"),
					integralView.iv_goods_pic);
			integralView.tv_goods_name.setText(jo.getString("title"));
			integralView.tv_goods_price.setText(mFragment.getString(
					R.string.common_unit_yuan,
					ZteUtil.getUnitMoney(jo.getString("sell_price"))));
			// setFlags replaces the paint's flags with strike-through alone, so the sell price is
			// drawn struck out.
			integralView.tv_goods_price.getPaint().setFlags(
					Paint.STRIKE_THRU_TEXT_FLAG);
			integralView.tv_goods_integral.setText(mFragment.getString(
					R.string.common_unit_integral, jo.getString("score")));
			// The button and the row carry the id under the key the fragment reads for both.
			integralView.btn_home_integral_buy
					.setTag(R.string.getJsonKey2, id);
			integralView.btn_home_integral_buy.setOnClickListener(mFragment);
			integralView.rl_goods_integral.setTag(R.string.getJsonKey2, id);
			integralView.rl_goods_integral.setOnClickListener(mFragment);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private View addPhoneView(View convertView, int key, int position) {
		PhoneView phoneView;
		// Uses the same keyed check as addIntegralView: a recycled points row is replaced by a
		// newly inflated phone row.
		if (convertView != null && convertView.getTag(key) != null) {
			phoneView = (PhoneView) convertView.getTag(key);
		} else {
			convertView = mInflater.inflate(R.layout.item_home_phone, null);
			phoneView = new PhoneView();
			phoneView.ll_home_phone_title = (LinearLayout) convertView
					.findViewById(R.id.ll_home_phone_title);
			phoneView.rl_goods = (RelativeLayout) convertView
					.findViewById(R.id.rl_goods);
			phoneView.iv_goods_pic = (ImageView) convertView
					.findViewById(R.id.iv_goods_pic);
			phoneView.tv_goods_name = (TextView) convertView
					.findViewById(R.id.tv_goods_name);
			phoneView.tv_goods_sales = (TextView) convertView
					.findViewById(R.id.tv_goods_sales);
			phoneView.tv_goods_price = (TextView) convertView
					.findViewById(R.id.tv_goods_price);
			phoneView.btn_home_phone_buy = (Button) convertView
					.findViewById(R.id.btn_home_phone_buy);

			convertView.setTag(key, phoneView);
		}
		// Only position 0 shows the phone section title.
		if (position == 0) {
			phoneView.ll_home_phone_title.setVisibility(View.VISIBLE);
		} else {
			phoneView.ll_home_phone_title.setVisibility(View.GONE);
		}
		try {
			JSONObject jo = mJsonArrayPhone.getJSONObject(position);
			String id = jo.getString("id");
			MyApplication_.getInstance().displayImage(
					jo.getString("productImage"), phoneView.iv_goods_pic);
			phoneView.tv_goods_name.setText(jo.getString("productName"));
			phoneView.tv_goods_sales.setText(mFragment.getString(
					R.string.home_phone_sales, jo.getString("virtual_sell")));
			phoneView.tv_goods_price.setText(mFragment.getString(
					R.string.common_unit_rmb,
					ZteUtil.getUnitMoney(jo.getString("productPrice"))));
			// Phone ids use getJsonKey1 while points ids use getJsonKey2, keeping the two sections
			// apart for the shared click listener.
			phoneView.btn_home_phone_buy.setTag(R.string.getJsonKey1, id);
			phoneView.btn_home_phone_buy.setOnClickListener(mFragment);
			phoneView.rl_goods.setTag(R.string.getJsonKey1, id);
			phoneView.rl_goods.setOnClickListener(mFragment);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return convertView;
	}

	private static class PhoneView {
		LinearLayout ll_home_phone_title;
		RelativeLayout rl_goods;
		ImageView iv_goods_pic;
		TextView tv_goods_name;
		TextView tv_goods_sales;
		TextView tv_goods_price;
		Button btn_home_phone_buy;
	}

	private static class IntegralView {
		LinearLayout ll_home_integral_title;
		RelativeLayout rl_goods_integral;
		ImageView iv_goods_pic;
		TextView tv_goods_name;
		TextView tv_goods_price;
		TextView tv_goods_integral;
		Button btn_home_integral_buy;
	}
}
