/*
 * Shows a fixed set of four share targets, each a title with an icon above it. Titles and icons
 * come from two parallel arrays read at the same index.
 */
package com.welretra.taojibijiashenqi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.util.ZteUtil;

@SuppressLint("InflateParams")
public class ShareAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Must stay the same length and order as mImgRes, since getCount uses this array's length and
	 * getView indexes both.
	 */
	private int[] mTitleRes = { R.string.share_wechat, R.string.share_QQ,
			R.string.share_qzone, R.string.share_wechatmoments };

	private int[] mImgRes = { R.drawable.ic_share_wechat,
			R.drawable.ic_share_qq, R.drawable.ic_share_qzone,
			R.drawable.ic_share_friends };

	public ShareAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return mTitleRes.length;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertview, ViewGroup parent) {
		ShareView itemView;
		if (convertview == null) {
			convertview = mInflater.inflate(R.layout.item_share, null);
			itemView = new ShareView();
			itemView.tv_share = (TextView) convertview
					.findViewById(R.id.tv_share);
			convertview.setTag(itemView);
		} else {
			itemView = (ShareView) convertview.getTag();
		}

		itemView.tv_share.setText(mTitleRes[position]);
		// The gap between icon and title is 10 dp converted to pixels.
		itemView.tv_share.setCompoundDrawablePadding(ZteUtil.dip2px(mContext, 10.0F));
		Drawable d = mContext.getResources().getDrawable(mImgRes[position]);
		// setCompoundDrawables uses the bounds set here, so the icon is drawn as an 80 dp square.
		d.setBounds(0, 0, ZteUtil.dip2px(mContext, 80.0F), ZteUtil.dip2px(mContext, 80.0F));
		// Only the top slot is set, so any icon left from before is cleared from the other slots.
		itemView.tv_share.setCompoundDrawables(null, d, null, null);

		return convertview;
	}

	private static class ShareView {
		TextView tv_share;
	}
}
