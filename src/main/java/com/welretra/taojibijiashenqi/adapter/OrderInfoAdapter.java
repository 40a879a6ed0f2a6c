/*
 * Lists the products of a single order for ActOrderInfo, showing image, name, price and quantity
 * for each. The array arrives later through addJsonArray, so the list is empty until then. When
 * the status name given to the constructor equals the fixed value compared in getView, each row
 * shows an appraise button. That button's tag carries the product object with its position, and
 * clicks go to the activity.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.ActOrderInfo;

@SuppressLint("InflateParams")
public class OrderInfoAdapter extends BaseAdapter {

	private ActOrderInfo mContext;

	private JSONArray mItems;
	/**
	 * Overwritten on every getView call, so it holds only the row bound most recently.
	 */
	private JSONObject item;
	private String orderStatusName;
	

	public OrderInfoAdapter(ActOrderInfo context, String strOrderStatusName) {
		 this.mContext = context;
		 this.orderStatusName=strOrderStatusName;
	}
	
	/**
	 * Zero until addJsonArray has set an array.
	 */
	public int getCount() {
		int count = 0;
		try {
			if (mItems != null) {
				count = mItems.size();
			}
		} catch (Exception e) {
		}
		return count;
	}

	public Object getItem(int position) {
		Object item = null;
		
		try {
			item = mItems.get(position);
		} catch (Exception e) {
		}
		return item;
	}
	

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Needs addJsonArray to have been called first.
	 */
	public void remove(int position) {
		mItems.remove(position);
		notifyDataSetChanged();
	}
	
	/**
	 * Replaces the whole array rather than adding to it.
	 */
	public void addJsonArray(JSONArray jsonarray) {
		mItems = jsonarray;
		notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		try {
			
			item=(JSONObject)mItems.get(position);
			ViewHolders mViewHolder;
			if (convertView == null) {
				convertView = mContext.getLayoutInflater().inflate(R.layout.layout_order_info_item, parent, false);
				mViewHolder = new ViewHolders();
				mViewHolder.mHttpImages = (ImageView) convertView.findViewById(R.id.http_images);
				mViewHolder.mTitle = (TextView) convertView.findViewById(R.id.title);
				mViewHolder.mPrice = (TextView) convertView.findViewById(R.id.price);
				mViewHolder.mCount = (TextView) convertView.findViewById(R.id.count);
				mViewHolder.mAppraiseBtn = (TextView) convertView.findViewById(R.id.btn_appraise);
				convertView.setTag(mViewHolder);
			} else {
				mViewHolder = (ViewHolders) convertView.getTag();
			}

			if(!TextUtils.isEmpty(item.toString())){
				
				String images=item.getString("productImage_300_300");
				MyApplication.getInstance().displayImage(images, mViewHolder.mHttpImages);
				
				String title = item.getString("productName");
				mViewHolder.mTitle.setText(title);
				
				String price = item.getString("productPrice");
				mViewHolder.mPrice.setText("价格："+price);
				
				String count = item.getString("quantity");
				mViewHolder.mCount.setText("数量："+count);
				
				if(TextUtils.equals(orderStatusName, "已完成")){
					mViewHolder.mAppraiseBtn.setVisibility(View.VISIBLE);
					// The row index goes into the product object so the activity's click handler
					// can read it from the button's tag.
					item.put("position", position);
					mViewHolder.mAppraiseBtn.setTag(item);
		        	mViewHolder.mAppraiseBtn.setOnClickListener(mContext);
				}else{
					// Hidden explicitly because a recycled row may still show the button from a
					// previous bind.
					mViewHolder.mAppraiseBtn.setVisibility(View.GONE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;
	}
	
	private class ViewHolders {
		ImageView mHttpImages;
		TextView mTitle;
		TextView mPrice;
		TextView mCount;
		TextView mAppraiseBtn;

	}

}
