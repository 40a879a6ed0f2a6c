/*
 * Shows orders of one order status as a paged, pull-to-refresh list and handles the buttons on
 * each order row: close, refund, pay, track delivery, urge shipping and confirm receipt.
 * runHttpData requests a page and onJsonFormat merges it into the adapter, with pageIndex holding
 * the last page requested. A row button's JSON tag supplies the position stored in a field, so
 * later network callbacks, the refund result and the pay result know which row to drop. Paying
 * goes showPayDialog, then runPay on the server reply kept in mOrderPay, then the Alipay handler
 * or the UnionPay activity result, which both end in onPayResultDialog.
 */
package com.welretra.taojibijiashenqi.activity.myinfo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.ActOrderInfo;
import com.welretra.taojibijiashenqi.activity.ActRefund_;
import com.welretra.taojibijiashenqi.activity.WebActivity_;
import com.welretra.taojibijiashenqi.adapter.OrderAdapter;
import com.welretra.taojibijiashenqi.dialog.CommonTipDialog;
import com.welretra.taojibijiashenqi.dialog.PayDialog;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.pay.PayMsg;
import com.welretra.taojibijiashenqi.pay.PayOrder;
import com.welretra.taojibijiashenqi.pay.PayType;
import com.welretra.taojibijiashenqi.pay.ZTEPayFactory;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView.IXListViewListener;

import java.lang.ref.WeakReference;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * The activity is its own list listener, row-button click listener and item click listener, so one
 * onClick serves every action button the adapter binds to it.
 */
@SuppressLint({ "InflateParams", "HandlerLeak", "NewApi" })
@EActivity(R.layout.activity_order)
public class OrderActivity extends BaseActivity implements IXListViewListener, OnClickListener, OnItemClickListener
{
	// Order status filter, read from the intent extra keyed "int"; it is sent to the server on
	// each page request and passed to the adapter to pick which list to show or change.
	@Extra("int")
	int orderStatus = 1;
	// Screen title from the extra keyed "string"; it is also sent to the order detail screen as
	// its status name.
	@Extra("string")
	String topName = "我的订单";

	@ViewById
	XListView mXListView;
	@ViewById(R.id.empty_view)
	TextView mEmptyView;

	// Created in onAfterView, so every method that touches the adapter depends on that having run
	// first.
	private OrderAdapter mAdapter;

	// Page last requested, starting at 1; runHttpData moves it forward or resets it, and
	// onJsonFormat moves it back when a later page fails.
	private int pageIndex = 1;
	private int pageSize = 15;
	// Row index taken from the last clicked button's tag; the close, confirm, refund and pay flows
	// read it only when their results arrive, so a newer click in between changes which row they
	// remove.
	private int position;

	// Rows currently shown; it starts empty for the adapter and is replaced by each loaded page or
	// merged result.
	private JSONArray mJsonArray = new JSONArray();
	// Row JSON of the order chosen for payment; showPayDialog reads its order number and
	// onPayResultDialog reads its delivery details.
	private JSONObject mOrderItem = null;
	// Full server reply for the chosen payment method; its "Data" object is read by runPay, both
	// pay callbacks and the result dialog.
	private JSONObject mOrderPay = null;

	@Override
	@AfterViews
	protected void onAfterView()
	{
		// Setting mContext here lets the request callbacks and dialogs below use it.
		mContext = this;

		setTopViewTitleBack(topName);

		mXListView.setEmptyView(mEmptyView);
		mAdapter = new OrderAdapter(OrderActivity.this, orderStatus, mJsonArray);
		// Load-more stays off until the first page's TotalPage shows more pages exist.
		mXListView.setPullLoadEnable(false);
		mXListView.setAdapter(mAdapter);
		mXListView.setXListViewListener(this);
		mXListView.setOnItemClickListener(this);

		// First load passes false, so pageIndex is reset to 1 and the reply replaces the adapter
		// data.
		runHttpData(false);
	}

	// Receives the Alipay result posted by the pay call in runPay, which holds this handler only
	// through a WeakReference.
	Handler payHandler = new Handler()
	{
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg)
		{
			try
			{
				switch (msg.what)
				{
					// 支付宝支付回调
					case PayMsg.CMD_PAY_RESULT:
						runAliPayCallBack(msg);
						break;
				}

			}
			catch (Exception e)
			{
				showToast(getString(R.string.common_network_timeout) + e.getMessage());
			}
			finally
			{
				// The finally block closes the loading dialog even when handling the result
				// throws.
				LoadingDialog.dismissProgressDialog();
			}
		}
	};

	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		// Each row button's tag must be JSON text with at least position and orderNo; a button
		// without a tag fails here before any action runs.
		final JSONObject json = JSON.parseObject(v.getTag().toString());
		position = json.getIntValue("position");
		String orderno = json.getString("orderNo");
		String orderNo_sub = json.getString("orderNo_sub");

		switch (v.getId())
		{
			case R.id.btn_close:
				// Closing asks for confirmation first and, on success, removes the row at the
				// stored position.
				onCloseOrder(orderno);
				break;
			case R.id.btn_refund:
				onRefund(json);
				break;
			case R.id.btn_pay:
				// Keeping the row lets the pay and result dialogs read its order number and
				// delivery details after the async steps.
				mOrderItem = json;
				showPayDialog();
				break;
			case R.id.btn_express:
				onExpres(json.getString("orderStatusUrl"));
				break;
			// 催发货
			case R.id.btn_urged:
				// The loading dialog shown here is closed in onFinish, which runs after both
				// success and failure.
				LoadingDialog.showProgressDialog(this);
				RequestParams params = new RequestParams();
				// Urging shipping and confirming receipt act on the sub-order number, while
				// closing acts on the main order number.
				params.put("suborderno", orderNo_sub);
				HttpHelper.loadHttpData("/OrderServer/OrderFlow/Expedite", params, new BaseResponseHandler()
				{

					@Override
					public void onSuccess(int code, String responseString)
					{
						Log.e("HttpHelper", "code：     " + code);
						Log.e("HttpHelper", "responseString：     " + responseString);
						if (HttpHelper.isSuccess2(OrderActivity.this, responseString, true))
						{
							showToast("催发货成功！");
						}
					}

					@Override
					public void onFailure(int code, String responseString)
					{
						super.onFailure(code, responseString);
						Log.e("HttpHelper", "onFailure code：     " + code);
						Log.e("HttpHelper", "onFailure responseString：     " + responseString);
						HttpHelper.httpFailure(mContext, code, responseString);
					}

					@Override
					public void onFinish()
					{
						super.onFinish();
						LoadingDialog.dismissProgressDialog();
					}

				});
				break;
			// 确认收货
			case R.id.btn_confirm:
				LoadingDialog.showProgressDialog(this);
				RequestParams params2 = new RequestParams();
				params2.put("suborderno", orderNo_sub);
				HttpHelper.loadHttpData("/OrderServer/OrderFlow/ConfirmReceipt", params2, new BaseResponseHandler()
				{

					@Override
					public void onSuccess(int code, String responseString)
					{
						Log.e("HttpHelper", "code：     " + code);
						Log.e("HttpHelper", "responseString：     " + responseString);
						if (HttpHelper.isSuccess2(OrderActivity.this, responseString, true))
						{
							// The confirmed order leaves this status list, so its row is removed
							// at the position stored by the click.
							mAdapter.remove(orderStatus, position);
							showToast("确认收货成功！");
						}
					}

					@Override
					public void onFailure(int code, String responseString)
					{
						super.onFailure(code, responseString);
						Log.e("HttpHelper", "onFailure code：     " + code);
						Log.e("HttpHelper", "onFailure responseString：     " + responseString);
						// Unlike the other requests, a failure here only shows the raw response
						// text followed by the code.
						showToast(responseString + code);
					}

					@Override
					public void onFinish()
					{
						super.onFinish();
						LoadingDialog.dismissProgressDialog();
					}

				});
				break;
		}
	}

	// 退款
	private void onRefund(JSONObject jo)
	{
		Intent intent = new Intent();
		intent.setClass(this, ActRefund_.class);
		// The refund screen gets the whole row JSON and the row position; a result code of 2016 in
		// onActivityResult then removes that row.
		intent.putExtra("string", jo.toString());
		intent.putExtra("int", position);
		startActivityForResult(intent, 2016);
	}

	// 查看物流
	private void onExpres(String expUrl)
	{
		Intent webIntent = new Intent();
		webIntent.setClass(this, WebActivity_.class);
		webIntent.putExtra("title", "订单物流");
		webIntent.putExtra("url", expUrl);
		startActivity(webIntent);
	}

	/** 关闭订单 */
	private void onCloseOrder(final String orderNo)
	{
		// The dialog shows a single line of text with no header; cancel just closes it and confirm
		// sends the close request.
		final CommonTipDialog mDialog = new CommonTipDialog(this);
		mDialog.setContainHeadVisi(View.GONE);
		mDialog.setOneContentViewVisi(View.VISIBLE);
		mDialog.setOneContentViewText("确认关闭当前订单吗？");
		mDialog.setNegativeBtnListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mDialog.dismiss();
			}
		});
		mDialog.setPositiveBtnListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// On confirm the dialog is closed before the request starts, and a loading dialog
				// covers the call until onFinish.
				if (mDialog != null)
				{
					mDialog.dismiss();
					RequestParams params = new RequestParams();
					params.put("orderno", orderNo);
					LoadingDialog.showProgressDialog(OrderActivity.this);
					HttpHelper.loadHttpData("/OrderServer/Order/CloseOrder", params, new BaseResponseHandler()
					{
						@Override
						public void onSuccess(int code, String responseString)
						{
							Log.e("HttpHelper", "code：     " + code);
							Log.e("HttpHelper", "responseString：     " + responseString);
							if (HttpHelper.isSuccess2(OrderActivity.this, responseString, true))
							{
								// The closed order is dropped from this list at the row position
								// stored when the button was clicked.
								mAdapter.remove(orderStatus, position);
								showToast("关闭订单成功！");
							}
						}

						@Override
						public void onFailure(int code, String responseString)
						{
							super.onFailure(code, responseString);
							Log.e("HttpHelper", "onFailure code：     " + code);
							Log.e("HttpHelper", "onFailure responseString：     " + responseString);
							HttpHelper.httpFailure(mContext, code, responseString);
						}

						@Override
						public void onFinish()
						{
							super.onFinish();
							LoadingDialog.dismissProgressDialog();
						}

					});
				}
			}
		});
		// Showing only when not already visible keeps repeated calls from stacking the same
		// dialog.
		if (!mDialog.isShowing())
		{
			mDialog.show();
		}

	}

	private void showPayDialog()
	{
		try
		{
			View payView = LayoutInflater.from(this).inflate(R.layout.layout_pay_dialog, null);
			// The transparent theme wrapper and zero padding in setView make the inflated layout
			// the whole visible dialog.
			final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.Theme_Transparent_Dialog)).create();
			dialog.setView(payView, 0, 0, 0, 0);

			dialog.show();

			Button mAlipay = (Button) payView.findViewById(R.id.btn_alipay);
			Button mUnionpay = (Button) payView.findViewById(R.id.btn_unionpay);
			Button mMoneypay = (Button) payView.findViewById(R.id.btn_xianjin);

			// Cash payment sends method code 100 to the pay info request; runPay and
			// onPayResultDialog treat payment 100 as the cash case.
			mMoneypay.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						LoadingDialog.showProgressDialog(OrderActivity.this);
						String orderNo = mOrderItem.getString("orderNo");
						HttpHelper.onPayInfo(orderNo, 100, new BaseResponseHandler()
						{
							@Override
							public void onSuccess(int code, String responseString)
							{
								Log.e("HttpHelper", "onSuccess：  " + responseString);
								// The choice dialog is closed only when the server accepts the
								// request, so the user can pick again after a failure.
								if (HttpHelper.isSuccess(OrderActivity.this, responseString, true))
								{
									dialog.dismiss();
									try
									{
										com.alibaba.fastjson.JSONObject json = JSON.parseObject(responseString);
										// The reply is stored before runPay because runPay, the
										// pay callbacks and the result dialog all read it from
										// this field.
										mOrderPay = json;
										Log.e("HttpHelper", "mOrderPay：  " + json);
										runPay();
									}
									catch (JSONException e2)
									{
										e2.printStackTrace();
									}
								}
							}

							@Override
							public void onFailure(int code, String responseString)
							{
								super.onFailure(code, responseString);
								HttpHelper.httpFailure(OrderActivity.this, code, responseString);
							}

							@Override
							public void onFinish()
							{
								super.onFinish();
								LoadingDialog.dismissProgressDialog();
							}
						});
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});

			mAlipay.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						LoadingDialog.showProgressDialog(OrderActivity.this);
						String orderNo = mOrderItem.getString("orderNo");
						HttpHelper.onPayInfo(orderNo, PayType.ALIPAY.getType(), new BaseResponseHandler()
						{
							@Override
							public void onSuccess(int code, String responseString)
							{
								Log.e("HttpHelper", "onSuccess：  " + responseString);
								if (HttpHelper.isSuccess(OrderActivity.this, responseString, true))
								{
									dialog.dismiss();
									try
									{
										com.alibaba.fastjson.JSONObject json = JSON.parseObject(responseString);
										mOrderPay = json;
										Log.e("HttpHelper", "mOrderPay：  " + json);
										runPay();
									}
									catch (JSONException e2)
									{
										e2.printStackTrace();
									}
								}
							}

							@Override
							public void onFailure(int code, String responseString)
							{
								super.onFailure(code, responseString);
								HttpHelper.httpFailure(OrderActivity.this, code, responseString);
							}

							@Override
							public void onFinish()
							{
								super.onFinish();
								LoadingDialog.dismissProgressDialog();
							}
						});
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

				}
			});
			// The UnionPay path has no onFailure override, so a failed request only closes the
			// loading dialog through onFinish.
			mUnionpay.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					try
					{
						LoadingDialog.showProgressDialog(OrderActivity.this);
						String orderNo = mOrderItem.getString("orderNo");
						HttpHelper.onPayInfo(orderNo, PayType.UNIONPAY.getType(), new BaseResponseHandler()
						{
							@Override
							public void onSuccess(int code, String responseString)
							{
								Log.e("HttpHelper", "onSuccess：  " + responseString);
								if (HttpHelper.isSuccess(OrderActivity.this, responseString, true))
								{
									dialog.dismiss();
									try
									{
										com.alibaba.fastjson.JSONObject json = JSON.parseObject(responseString);
										mOrderPay = json;
										runPay();
									}
									catch (JSONException e2)
									{
										e2.printStackTrace();
									}
								}
							}

							@Override
							public void onFinish()
							{
								super.onFinish();
								LoadingDialog.dismissProgressDialog();
							}
						});
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void onJsonFormat(String responseString)
	{
		try
		{
			// handleHttpResult decides if the reply counts as success; on failure the page counter
			// is stepped back so the next load-more asks for the same page again.
			if (handleHttpResult(responseString, true, true))
			{
				com.alibaba.fastjson.JSONObject json = JSON.parseObject(responseString);
				com.alibaba.fastjson.JSONArray jsonArray = json.getJSONArray("Data");

				// getInteger returns an Integer, so a reply without TotalPage makes the unboxing
				// throw a NullPointerException, which the JSONException catch below does not
				// handle.
				int totalPage = json.getInteger("TotalPage");
				handleShowLoadMore(totalPage);

				// Page 1 replaces the list; later pages are merged into the adapter's current
				// array for this status.
				if (pageIndex == 1)
				{
					mJsonArray = jsonArray;
					mAdapter.setDatas(orderStatus, jsonArray);
				}
				else
				{
					JSONArray oldArray = mAdapter.getDatas(orderStatus);

					int index = oldArray.size();
					// 表示新增数据
					for (int i = 0; i < jsonArray.size(); i++)
					{
						// A new row is added only if its JSON text is not already found inside the
						// old list's JSON text, so rows repeated across pages by shifting data are
						// not shown twice.
						if (!oldArray.toString().contains(jsonArray.getJSONObject(i).toString()))
						{
							// Inserting at index, which starts at the old size and grows by one
							// each time, appends new rows in server order after the existing ones.
							oldArray.add((index), jsonArray.getJSONObject(i));
							index++;
						}
					}

					mJsonArray = oldArray;
					mAdapter.setDatas(orderStatus, mJsonArray);
				}

			}
			else
			{
				if (pageIndex > 1)
				{
					pageIndex--;
				}
			}
		}
		catch (JSONException e)
		{
			if (pageIndex > 1)
			{
				pageIndex--;
			}
			e.printStackTrace();
		}
	}

	/** 加载更多控制 */
	private void handleShowLoadMore(Integer totalPage)
	{
		// Load-more stays on while pages remain; with TotalPage 3 it is on after pages 1 and 2 and
		// off once pageIndex reaches 3.
		if (pageIndex < totalPage)
		{
			mXListView.setPullLoadEnable(true);
		}
		else
		{
			mXListView.setPullLoadEnable(false);
		}
	}

	private void runHttpData(boolean loadMore)
	{
		// Load-more moves to the next page before the request is built, so the request and
		// onJsonFormat both see the new index.
		if (loadMore)
			pageIndex++;
		else
			pageIndex = 1;

		RequestParams params = new RequestParams();
		params.put("pagesize", pageSize);
		params.put("pageindex", pageIndex);
		params.put("orderStatus", orderStatus);

		HttpHelper.loadHttpData("/OrderServer/Order/GainMyOrder", params, new BaseResponseHandler()
		{
			@Override
			public void onStart()
			{
				super.onStart();
				// The loading dialog opens in onStart; onLoadEnded in onFinish ends the list's
				// refresh or load-more state, and the loading dialog is not closed here.
				LoadingDialog.showProgressDialog(OrderActivity.this);
			}

			@Override
			public void onSuccess(int code, String responseString)
			{
				Log.e("HttpHelper", "onSuccess：  " + responseString);

				onJsonFormat(responseString);

			}

			@Override
			public void onFailure(int code, String responseString)
			{
				super.onFailure(code, responseString);
				Log.e("HttpHelper", "onFailure：  " + responseString);
				// Any request failure resets paging to the first page, even for a failed
				// load-more.
				pageIndex = 1;
				HttpHelper.httpFailure(mContext, code, responseString);
			}

			@Override
			public void onFinish()
			{
				super.onFinish();
				onLoadEnded(mXListView);
			}

		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("ActPayResult", "onActivityResult========requestCode====：   " + requestCode);
		Log.e("ActPayResult", "onActivityResult========resultCode====：   " + resultCode);
		Log.e("ActPayResult", "onActivityResult========data====：   " + data);

		// Request code 10 is taken as the UnionPay payment screen, which returns its outcome in
		// the "pay_result" extra.
		if (requestCode == 10)
		{
			runUnionPayCallBack(data.getExtras().getString("pay_result"));
		}

		// Result code 2016 is the refund screen's reply, and the row at the stored position is
		// removed through the single-argument remove.
		if (resultCode == 2016)
		{
			mAdapter.remove(position);
		}
	}

	/** 支付操作 */
	private void runPay()
	{
		try
		{
			// "payOrdeNo" and "payReamrk" are the server's field names, so they are read with that
			// spelling.
			JSONObject json = mOrderPay.getJSONObject("Data");
			String payID = json.getString("payOrdeNo");
			String payTitle = json.getString("payTitle");
			// The server amount is divided by 100 for display and payment; a payAmount of 1999
			// becomes 19.99.
			double payAmount = (json.getDouble("payAmount") / 100.0);
			String payRemark = json.getString("payReamrk");
			String payTn = json.getString("tn");
			String payBackurl = json.getString("backUrl");
			String payFronturl = json.getString("frontUrl");
			// The payment code in the server reply, not the button pressed, picks which branch
			// runs below.
			int type = json.getIntValue("payment");

			// The order is built as Alipay and then set to the matching type in each pay branch.
			PayOrder orderInfo = new PayOrder(payID, payTitle, payAmount, payRemark, "", PayType.ALIPAY, payTn, payBackurl, payFronturl);
			if (type == PayType.ALIPAY.getType())
			{
				orderInfo.setPayType(PayType.ALIPAY);
				ZTEPayFactory.getPay(PayType.ALIPAY).pay(OrderActivity.this, new WeakReference<Handler>(payHandler), orderInfo, false);
			}
			else if (type == PayType.UNIONPAY.getType())
			{
				if (TextUtils.isEmpty(payTn))
				{
					showToast(payRemark);
				}
				else
				{
					orderInfo.setPayType(PayType.UNIONPAY);
					// Only the text after the first "tn=" is kept, so "a?tn=8812" gives "8812";
					// without "tn=", indexOf gives -1 and only the first two characters are
					// dropped.
					orderInfo.setTn(payTn.substring(payTn.indexOf("tn=") + 3));
					// UnionPay gets no handler; its result comes back through onActivityResult
					// with request code 10.
					ZTEPayFactory.getPay(PayType.UNIONPAY).pay(OrderActivity.this, null, orderInfo, false);
				}
			}
			else if (type == 100)
			{
				// Cash has no external payment step, so the success dialog is shown right away.
				onPayResultDialog("1", getString(R.string.pay_money_succeed));
			}
			else
			{
				showToast(getString(R.string.Pay_None));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private void runAliPayCallBack(Message msg)
	{
		try
		{
			String status = "2";
			// Only an arg2 of 9000 counts as success ("1"); any other value is reported and shown
			// as failure ("2") with msg.obj as the text.
			if (msg.arg2 == 9000)
			{
				status = "1";
			}
			JSONObject data = mOrderPay.getJSONObject("Data");
			// The outcome is reported to the server before the result dialog is shown, for both
			// Alipay and UnionPay.
			HttpHelper.onPayCallBack(data, status, msg.obj.toString());
			onPayResultDialog(status, msg.obj.toString());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	public void runUnionPayCallBack(String data)
	{
		try
		{
			String msg = "";
			String status = "2";

			// A null result and "fail" both give failure text, "cancel" gives cancel text, and any
			// other string keeps status "2" with an empty message.
			if (data == null)
			{
				msg = getString(R.string.Pay_Fail);
			}
			else if (data.equalsIgnoreCase("success"))
			{
				msg = getString(R.string.Pay_Success);
				status = "1";
			}
			else if (data.equalsIgnoreCase("fail"))
			{
				msg = getString(R.string.Pay_Fail);
			}
			else if (data.equalsIgnoreCase("cancel"))
			{
				msg = getString(R.string.Pay_Cancel);
			}

			JSONObject json = mOrderPay.getJSONObject("Data");
			HttpHelper.onPayCallBack(json, status, msg);

			onPayResultDialog(status, msg);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	private void onPayResultDialog(String status, String info) throws Exception
	{
		Log.e("ActPayResult", "Dialog============支付状态：   " + status);
		Log.e("ActPayResult", "Dialog============支付状态info：   " + info);

		// mOrderPay must already hold the pay reply; if it is null this throws and each caller's
		// catch only prints the stack trace.
		final com.alibaba.fastjson.JSONObject value = mOrderPay.getJSONObject("Data");
		final String payId = value.getString("payOrdeNo");
		int payment = value.getIntValue("payment");

		final PayDialog mDialog = new PayDialog(mContext);
		mDialog.setCancelable(false);

		Log.e("ActPayResult", "mOrderItem============：   " + mOrderItem);
		Log.e("ActPayResult", "mOrderPay============：   " + mOrderPay);

		// Each delivery field is read in its own try so a missing row or field leaves that line
		// empty without stopping the dialog.
		String consignee = "";
		try
		{
			consignee = mOrderItem.getString("consignee");
		}
		catch (Exception e)
		{
		}

		String phone = "";
		try
		{
			phone = mOrderItem.getString("phoneNumber");
		}
		catch (Exception e)
		{
		}

		String address = "";
		try
		{
			address = mOrderItem.getString("deliveryAddress");
		}
		catch (Exception e)
		{
		}

		mDialog.setTvNameContent(consignee);
		mDialog.setTvTelContent(phone);

		mDialog.setTvAddressContent(address);
		// The amount uses the same division by 100 as runPay, so 1999 is shown as ￥19.99.
		mDialog.setTvMoneyContent("￥" + String.valueOf((value.getDouble("payAmount") / 100.0)));
		mDialog.setTvOrderNoContent(value.getString("payOrdeNo"));

		// Status "1" is success: the paid order is removed from the list at the stored position,
		// and the text depends on whether payment was cash (100).
		if (status.equals("1"))
		{
			if(payment!=100){
				mDialog.setFirstLineContent(getString(R.string.Pay_Success));
				mDialog.setSecondLineContent(getString(R.string.Pay_Success_Des));
				mAdapter.remove(orderStatus,position);
			}else{
				mDialog.setFirstLineContent(getString(R.string.pay_money_succeed));
				mDialog.setSecondLineContent(getString(R.string.pay_money_message));
				mAdapter.remove(orderStatus,position);
			}
			mDialog.setButtonNum(2);

			mDialog.setPositiveBtnListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					mDialog.cancel();
				}
			});
			// The negative button opens order details using the pay order number from the reply,
			// not the row's orderNo.
			mDialog.setNegativeBtnListener(new OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					Intent intent = new Intent(mContext, ActOrderInfo.class);
					intent.putExtra("orderNo", payId);
					intent.putExtra("orderStatusName", "");
					startActivity(intent);
					mDialog.cancel();
				}
			});

			// The centre button closes the dialog and opens a web page whose address carries the
			// storeid saved in shared preferences.
			mDialog.setCenterBtnListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					mDialog.cancel();
					try
					{
						Intent webIntent = new Intent();
						webIntent.setClass(mContext, WebActivity_.class);
						SharedPreferencesUtil sharedPreferences = SharedPreferencesUtil.getInstance(OrderActivity.this);
						webIntent.putExtra("url", "http://h5.example/Pages/YDSaleclub/ContractPackageList.aspx?Appid=YOUR_APP_ID&storeid=" + sharedPreferences.getStringValue("storeid") + "&ctype=0");
						webIntent.putExtra("title", "合约机");
						startActivity(webIntent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
			});
		}
		else
		{
			mDialog.setPositiveBtnListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mDialog.cancel();
				}
			});
			// A failure shows the fail image, the callback's message and a single close button,
			// and the row stays in the list.
			mDialog.setImageBackground(R.drawable.pay_fail);
			mDialog.setFirstLineContent(getString(R.string.Pay_Fail));
			mDialog.setSecondLineContent(info);
			mDialog.setButtonNum(1);
		}
		mDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		try
		{
			// The list position is shifted down by one before the adapter lookup, so a tap at
			// position 1 reads adapter item 0.
			int pos = position - 1;
			com.alibaba.fastjson.JSONObject item = (JSONObject) mAdapter.getItem(pos);
			String orderno = item.getString("orderNo");

			Intent intent = new Intent(this, ActOrderInfo.class);
			intent.putExtra("orderNo", orderno);
			// The screen title goes to the detail screen as the order status name; the pay result
			// dialog sends an empty name instead.
			intent.putExtra("orderStatusName", topName);
			startActivity(intent);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * 下拉刷新
	 */
	@Override
	public void onRefresh()
	{
		// Refresh resets to page 1, so the reply replaces the rows instead of merging.
		runHttpData(false);
	}

	/**
	 * 上拉加载更多 分页
	 */
	@Override
	public void onLoadMore()
	{
		// Load-more raises pageIndex, and onJsonFormat lowers it again if that page fails.
		runHttpData(true);
	}

}
