/*
 * Shows one order's details: a header with status, number, times, buyer note and recipient, a list
 * of its products, and a footer with the paid total and any discount. The order comes either as
 * JSON in the "order_info" extra or, without it, from a request by order number. Both paths end in
 * jsonFormatting, which fills header and footer through setData and passes the product entries to
 * OrderInfoAdapter. Pull-to-refresh clears the collected products and requests the order again. A
 * click routed to onClick from a view with id btn_appraise opens ActSendExper for that product.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.adapter.OrderInfoAdapter;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

@SuppressLint({"HandlerLeak", "InflateParams"})
public class ActOrderInfo extends BaseActivity implements XListView.IXListViewListener{

	// Status text for the header, taken from the caller; it falls back to "订单详情" when empty.
	private String orderStatusName ;
	private TextView mEmptyView, state, time, orderNum, recipients, address, totalPrice,tv_order_offer,payTime,comm;
	private XListView mXListView;
	private OrderInfoAdapter mAdapter = null;
	// Products gathered from responses; onRefresh replaces it with an empty array before
	// reloading.
	private JSONArray mJsonArray = null;
	// Set from the "orderNo" extra, then replaced by the order number in each parsed response,
	// which is what a refresh requests.
	private String orderNo ; //订单号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		mContext = this;
		initValue();
		initTitleBar();
	}

	private void initTitleBar (){
		((TextView)findViewById(R.id.tv_top_title)).setText("订单详情");
		ImageButton back = (ImageButton) findViewById(R.id.iv_top_left);
		back.setVisibility(ImageButton.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithAnim();
			}
		});
	}

	// Without an intent it returns before the list is built, leaving those views unbound. A null
	// extras bundle makes getExtras() throw, shows the same toast, and then continues with data
	// still null, so the order is requested instead.
	private void initValue(){
		String data = null;
		try{
			Intent intent = getIntent() ;
			if(null == intent){
				showToast("参数传递错误！");
				return ;
			}
			data = intent.getExtras().getString("order_info");
			orderNo = intent.getStringExtra("orderNo");
			orderStatusName = intent.getStringExtra("orderStatusName");
			if(TextUtils.isEmpty(orderStatusName)){
				orderStatusName = "订单详情" ;
			}
		}catch(Exception e){
			showToast("参数传递错误！");
		}

		mEmptyView = (TextView) findViewById(R.id.empty_view) ;
		mXListView = (XListView) findViewById(R.id.mXListView);
		mXListView.setEmptyView(mEmptyView);
		mXListView.setPullLoadEnable(false) ;
		mXListView.setXListViewListener(this);

		LayoutInflater mInflater = LayoutInflater.from(this);

		View  headerView = mInflater.inflate(R.layout.layout_info_header, null);
		state = (TextView) headerView.findViewById(R.id.pay_state);
		orderNum = (TextView) headerView.findViewById(R.id.order_num);
		time = (TextView) headerView.findViewById(R.id.order_time);
		recipients = (TextView) headerView.findViewById(R.id.recipients);
		address = (TextView) headerView.findViewById(R.id.order_address);
		comm = (TextView) headerView.findViewById(R.id.commet_txt);
		payTime = (TextView) headerView.findViewById(R.id.pay_time);
		View footerView  = mInflater.inflate(R.layout.layout_info_footer, null);
		totalPrice = (TextView) footerView.findViewById(R.id.total_price);
		tv_order_offer = (TextView) footerView.findViewById(R.id.tv_order_offer);
		// The adapter receives the status text resolved just above.
		mAdapter = new OrderInfoAdapter(ActOrderInfo.this,orderStatusName);
		mXListView.addHeaderView(headerView);
		mXListView.addFooterView(footerView);
		mXListView.setAdapter(mAdapter);
		// With "order_info" present, the order is rendered from it instead of the request.
		if(null != data){
			jsonFormatting(JSON.parseObject(data)) ;
			return ;
		}
		runOrderInfoData();
	}
	
	// Reads "Data", fills the header and footer, then appends each "productList" entry to
	// mJsonArray and hands the whole array to the adapter. An exception from a missing field is
	// printed and skips the remaining steps, so no products are added if setData fails.
	private void jsonFormatting(JSONObject jsonObject){
		try{
			if(null == mJsonArray){
				mJsonArray =new JSONArray();
			}
			JSONObject data = jsonObject.getJSONObject("Data");
			setData(data) ;
			JSONArray temp =data.getJSONArray("productList");
			int len = temp.size();
			if(0<len){
				for (int i = 0; i < len; i++) {
					mJsonArray.add(temp.getJSONObject(i));
				}
			}
			mAdapter.addJsonArray(mJsonArray);
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	// The dialog is opened here; when the request ends, onFinish passes the list to onLoadEnded.
	private void runOrderInfoData ()  {
		RequestParams params = new RequestParams();
		params.put("orderNo", orderNo);
		LoadingDialog.showProgressDialog(this);

		HttpHelper.loadHttpData("/OrderServer/Order/GainOrder", params, new BaseResponseHandler() {
			@Override
			public void onSuccess(int responseCode, String responseString) {
				Log.e("HttpHelper", "code：     " + responseCode);
				Log.e("HttpHelper", "responseString：     " + responseString);
				if (HttpHelper.isSuccess(ActOrderInfo.this,responseString,true)) {
					JSONObject json = JSON.parseObject(responseString);
					jsonFormatting(json);
				}
			}

			@Override
			public void onFailure(int statusCode, String responseString) {
				super.onFailure(statusCode, responseString);
				Log.e("HttpHelper", "onFailure code：     " + statusCode);
				Log.e("HttpHelper", "onFailure responseString：     " + responseString);
				HttpHelper.httpFailure(mContext,statusCode,responseString);
			}
			public void onFinish() {
				super.onFinish();
				onLoadEnded(mXListView) ;
			};
		});
	}
	
	private void setData(JSONObject obj) throws Exception {
		state.setText(orderStatusName);
		// Keeps the response's order number for later refreshes.
		orderNo = obj.getString("orderNo");
		orderNum.setText(getString(R.string.layout_activityorderinfo_ordernumber)+obj.getString("orderNo"));
		time.setText(getString(R.string.layout_activityorderinfo_ordertime)+obj.getString("orderedTime"));
		String paytime = obj.getString("paymentTime");
		// A missing payment time hides the line rather than showing an empty label.
		if(!TextUtils.isEmpty(paytime)){
			payTime.setText(getString(R.string.layout_activityorderinfo_paytime) + paytime) ;
		}else{
			payTime.setVisibility(View.GONE) ;
		}
		String total = obj.getString("totalPrice");
		String offer = obj.getString("ordersOffers");
		totalPrice.setText("实付款：¥"+total);
		// The discount line appears only when ordersOffers is non-empty; totalPrice is shown as
		// given.
		if(TextUtils.isEmpty(offer)){
			tv_order_offer.setVisibility(View.GONE);
		}else{
			tv_order_offer.setText("订单优惠 ："+"¥"+offer);
			tv_order_offer.setVisibility(View.VISIBLE);
		}

		// Buyer note, recipient and address all come from the nested "customer" object; a blank
		// note shows a fixed placeholder.
		JSONObject customer = obj.getJSONObject("customer");
		String buyerMessage = customer.getString("question");
		if(TextUtils.isEmpty(buyerMessage)){
			comm.setText("买家未留言");
		}else{
			comm.setText(buyerMessage);
		}
		recipients.setText(getString(R.string.layout_activityorderinfo_custom)+customer.getString("consignee"));
		address.setText(customer.getString("deliveryAddress"));
	}
	
	@Override
	public void onClick(View v) {
		try{
			JSONObject json = JSON.parseObject(v.getTag().toString());
			switch(v.getId()){
				case R.id.btn_appraise :
					onAppraise(json);
					break;
			}	
		}catch(Exception e){
		}	
	}
	private void onAppraise(JSONObject jo){
		// Passes the whole item JSON as "string" and its id as "bundle".
		Intent intentSend = new Intent(this, ActSendExper.class);
		intentSend.putExtra("string", jo.toString());
		intentSend.putExtra("bundle", jo.getString("id"));
		startActivity(intentSend);
	}
	
	@Override
	protected void onAfterView() {

	}

	@Override
	public void onRefresh() {
		// A fresh array keeps refreshed products from being appended after the ones already
		// collected.
		mJsonArray = new JSONArray() ;
		runOrderInfoData();
	}

	@Override
	public void onLoadMore() {

	}
}
