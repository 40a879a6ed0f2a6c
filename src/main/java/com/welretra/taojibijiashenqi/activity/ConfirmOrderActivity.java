/*
 * Runs the checkout screen. It parses the cart rows passed in the "data" extra, totals the price
 * and lists a receiver row, a payment-mode row and one row per main product. It then posts the
 * order, passes the returned payment data to the chosen payment channel and reports the result
 * back to the server. At startup it loads the address book and the points/e-coupon balance through
 * PublicAsyncTask requests, whose replies reach mHandler under the codes 104 and 115. The pay
 * button, after an optional SMS-code dialog for points, calls runCommitOrderTask; that posts
 * CommitOrder while ORDER is null and GainPayInfo once it is set, and both replies come back as
 * 106, fill ORDER and call runPay. Results arrive through pay_handler, onActivityResult or a
 * stored WeChat error code read in onResume, and each path posts PayCallBack and shows PayDialog.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.dialog.PayDialog;
import com.welretra.taojibijiashenqi.dialog.PointDialog;
import com.welretra.taojibijiashenqi.pay.PayMsg;
import com.welretra.taojibijiashenqi.pay.PayOrder;
import com.welretra.taojibijiashenqi.pay.PayType;
import com.welretra.taojibijiashenqi.pay.ZTEPayFactory;
import com.welretra.taojibijiashenqi.util.PublicAsyncTask;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.util.UILApplication;
import com.welretra.taojibijiashenqi.widget.Spanny;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_confirm_order)
public class ConfirmOrderActivity extends BaseActivity {

	/**
	 * Fields injected by the annotation processor are looked up again with findViewById in
	 * onAfterView and initBottom, so from those calls onward they hold the views those lookups
	 * return.
	 */
	@ViewById
	XListView mXListView;
	@ViewById(R.id.view_shopping_choise)
	LinearLayout viewBottom;
	@ViewById(R.id.chChoise)
	CheckBox chChoise;
	@ViewById(R.id.btn_pay_bill)
	Button btn_pay_bill;
	@ViewById(R.id.tvPrice)
	TextView tvPrice;

	/**
	 * Created in onAfterView before initValue starts any request, so the reply handlers that call
	 * notifyDataSetChanged on it find it set.
	 */
	private ConfirmListAdapter adapter = null;

	/**
	 * Address book from the last GainBook reply; each successful parse replaces it wholesale.
	 */
	private JSONArray addressListJsonArray = new JSONArray();
	/**
	 * Every cart row from the "data" extra, main goods and accessories alike; price totals and
	 * gift lookups scan this full array.
	 */
	private JSONArray cartListjJsonArray = new JSONArray();
	/**
	 * The adapter shows one product row per entry here, starting at list position 2.
	 */
	private JSONArray mainListjJsonArray = new JSONArray();// 分离出所有主商品的数组

	/**
	 * Each task field also serves as a busy flag: a run method starts a request only while its
	 * field is null, and the reply handler or stopAllTask sets it back to null.
	 */
	private PublicAsyncTask getAddressListTask = null;
	private PublicAsyncTask commitOrderTask = null;
	private PublicAsyncTask gainPayInfoTask = null;
	private PublicAsyncTask payCallBackTask = null;
	private PublicAsyncTask gainIntegralNumberTask = null;// 获取积分电子券

	private ExecutorService threadPool = Executors.newFixedThreadPool(3);

	private static final int RESULT_ADD_ADDRESS = 1;// ActivityForResult的Request编号
	private static final int RESULT_MANAGE_ADDRESS = 2;// ActivityForResult的Request编号
	private static final int RESULT_UNIPAY = 10;// ActivityForResult的Request编号

	/**
	 * Enforced by the TextWatcher in addMessage, which trims input past this length.
	 */
	private static final int MAX_CHARACTER_COUNT = 400; // 留言信息最多字数限制

	private Intent mIntent = null;

	/**
	 * Display text built as name, space, phone, newline, then province, city and street; row 0
	 * shows it while haveDefaultAddress is true.
	 */
	private String defaultAddress = null;// 默认地址信息
	private String defaultAddressId = null;// 默认地址信息
	/**
	 * haveDefaultAddress gates the pay button; haveAddress decides whether tapping row 0 opens the
	 * add-address screen or the select-address screen.
	 */
	private Boolean haveDefaultAddress = false;// 是否有默认地址
	private Boolean haveAddress = false;// 是否有地址

	/**
	 * Collects everything sent in CommitOrder: goods, receiver, payment code, points flag and SMS
	 * code, invoice and message.
	 */
	private CommitMessage commitMessage = new CommitMessage();// 提交数据集合

	/**
	 * The adapter overwrites these holders whenever it binds the matching row, so each points at
	 * the most recently bound views and stays null if that row was never bound.
	 */
	private ReceiverInfoView rcvInfoView = null;// 非订单View--收货人信息设置
	private PaymentModeView payModeView = null;// 非订单View--支付设置
	private ReceiptOrderView rcpOrderView = null;// 非订单View--发票信息设置
	private MessageView msgView = null;// 非订单View--留言设置

	/**
	 * Both are filled from the stored "username" value by getPayUserNameAndTel just before the
	 * order string is built.
	 */
	private String pay_username = null;
	private String pay_usertel = null;

	/**
	 * Null until a CommitOrder or GainPayInfo reply is accepted. Once set, runCommitOrderTask asks
	 * for pay info instead of committing again, the editing rows are disabled, and every payment
	 * callback reads its "Data" object.
	 */
	private JSONObject ORDER = null;// 支付信息
	/**
	 * Sum of currentPrice × goodsnum over rows of type 1 and 3, recomputed from zero by
	 * getTotalPrice.
	 */
	private float totalPrice = 0;// 总金额
	/**
	 * Mirrors the checked state of the common-receipt box; while it is true, an empty invoice
	 * title blocks submission.
	 */
	private boolean isCommonReceiptCheck = false;
	/**
	 * Read from the "isBuy" extra, default true. It decides whether accessories link to a main row
	 * by its goodsid (true) or by its cart row id (false).
	 */
	private boolean isBuy = false;
	private int billType = 0;
	/**
	 * storeid of the last priced row seen by getTotalPrice; the success dialog's center button
	 * appends it to the page it opens.
	 */
	private String storeid = "";// 储存店铺id
	
	
	/**
	 * Discount value computed in handleGainIntegralNumberSuccess; pointJson keeps the raw reply
	 * data for the label on the points checkbox.
	 */
	private int point = 0;// 储存积分电子券
	private JSONObject pointJson = null;// 储存积分电子券
	
	
	
	/**
	 * Set while the SMS-code dialog is open and cleared when the code comes back as
	 * MSG_CODE_INPUT.
	 */
	PointDialog dialogPoint = null;/// 积分输入验证码

	

	/**
	 * Maps a parentid to the accessory rows (type "3") that name it. getMainGoodList builds it and
	 * getPayJson reads it.
	 */
	private HashMap<String, JSONArray> saleShoppingHm = new HashMap<String, JSONArray>();// 配件list

	/**
	 * Handles only CMD_PAY_RESULT from the pay call made for payment code 14, which receives this
	 * handler wrapped in a WeakReference.
	 */
	Handler pay_handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			// Any exception from the callback is printed and swallowed.
			try {
				switch (msg.what) {
				case PayMsg.CMD_PAY_RESULT:
					runAliPayCallBack(msg);
					break;
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

		}
	};

	/**
	 * Reply hub for every PublicAsyncTask and for PointDialog: msg.what carries the code given
	 * when the task was built, and msg.obj carries the reply text.
	 */
	Handler mHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {

			// Dismissed first for every message, so an open progress dialog closes whichever reply
			// arrives.
			LoadingDialog.dismissProgressDialog();

			try {
				switch (msg.what) {
				case 0:// 网络请求超时
					LoadingDialog.dismissProgressDialog();
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					// A timeout cancels all tracked tasks and nulls their fields, so the next
					// click can start fresh requests.
					stopAllTask();

					break;
				case 104:
					// Cleared before parsing so that a later runGetAddressListTask, for example
					// after an address screen returns without an address, can start again.
					getAddressListTask = null;
					if (handleHttpResult(msg.obj.toString(), true, false)) {

						getAddressListSuccess(msg.obj.toString());
					}
					break;

				case 105:// 提交验证码完毕
					runCommitOrderTask();
					break;
				// Code 106 answers both CommitOrder and GainPayInfo. stopAllTask clears
				// commitOrderTask and gainPayInfoTask here, so their null checks let the next
				// click issue a new request.
				case 106:
					stopAllTask();

					if (handleHttpResult(msg.obj.toString(), true, true)) {
						ORDER = new JSONObject(msg.obj.toString());
						runPay();

					} else if (new JSONObject(msg.obj.toString()).getString("ResultCode").equals("6033")) {
						ORDER = new JSONObject(msg.obj.toString());
						runPay();
					}
					break;
				case 115:// 获取积分电子券返回
					// On success, parses the points balance and refreshes the payment row label.
					if (handleHttpResult(msg.obj.toString(), true, false)) {
						handleGainIntegralNumberSuccess(msg.obj.toString());
					}
					break;
				case PointDialog.MSG_SEND_CODE:
					// Shows the server's Message text from the send-code reply.
					showToast(new JSONObject(msg.obj.toString()).getString("Message"));
					break;
				case PointDialog.MSG_CODE_INPUT:// 输入验证码完毕
					// Closes the SMS dialog, stores the entered code and submits; with TAG_POINT
					// set, runCommitOrderTask requires this code to be non-empty.
					if (dialogPoint != null) {
						dialogPoint.dismiss();
						dialogPoint = null;
					}

					commitMessage.SmsCode = msg.obj.toString();
					runCommitOrderTask();
				default:
					break;
				}
			} catch (Exception e) {
				// Any parsing failure, such as a reply without ResultCode, cancels all tracked
				// tasks without a message.
				stopAllTask();

			}

		}
	};

	private View.OnClickListener mListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Only the pay button is wired to this listener.
			switch (v.getId()) {
			case R.id.btn_pay_bill:
				// Checks run in order: first a default address, then a payment code of 14, 16, 97
				// or 100.
				if (!haveDefaultAddress) {
					Toast.makeText(mContext, getString(R.string.ConfirmOrderActivity_noaddress_warning),
							Toast.LENGTH_SHORT).show();
				} else if (!isPaymentSelected()) {
					Toast.makeText(mContext, getString(R.string.ConfirmOrderActivity_nopayment_warning),
							Toast.LENGTH_SHORT).show();
				} else {
					// Submission goes on only when the "isNeedVerifyCode" extra is false or
					// absent; when it is true, the click does nothing further.
					if (!getIntent().getBooleanExtra("isNeedVerifyCode", false)) {
						if (commitMessage.TAG_POINT) {
							// With points chosen, an SMS code is collected first; PointDialog
							// reports back through mHandler with MSG_SEND_CODE and MSG_CODE_INPUT.
							dialogPoint = new PointDialog(mContext, R.style.WeidianAlertDialogTheme, mHandler);
							Window window = dialogPoint.getWindow();
							window.setGravity(Gravity.BOTTOM);
							window.setWindowAnimations(R.style.ChooseInfoDialog);
							dialogPoint.show();

							// The width is set after show(), stretching the bottom-anchored dialog
							// to the display width.
							WindowManager wm = getWindowManager();
							Display d = wm.getDefaultDisplay(); // 为获取屏幕宽、高
							android.view.WindowManager.LayoutParams p = dialogPoint.getWindow().getAttributes(); // 获取对话框当前的参数值
							p.width = d.getWidth(); // 宽度设置为屏幕宽度
							dialogPoint.getWindow().setAttributes(p); // 设置生效

						} else {
							runCommitOrderTask();
						}

					}

				}
				break;
			}

		}
	};

	/**
	 * 检查支付方式是否已经选 微信、支付宝、银联、货到付款
	 */
	private Boolean isPaymentSelected() {
		// payment starts at 0, which fails this check until a payment checkbox is clicked.
		if (commitMessage.payment == 14 || commitMessage.payment == 16 || commitMessage.payment == 97||commitMessage.payment == 100) {
			return true;
		}
		return false;
	}

	@AfterViews
	@Override
	protected void onAfterView() {
		// Runs once after view injection, and the order matters. The cart is parsed and totalled
		// before the adapter exists, the adapter exists before initValue starts requests whose
		// replies refresh it, and initBottom prints the total computed here.
		mContext = this;
		mIntent = getIntent();

		mXListView = (XListView) findViewById(R.id.mXListView);

		setTopViewTitleBack(getString(R.string.ConfirmOrderActivity_top_title));

		try {

			String jsonString = mIntent.getStringExtra("data");
			// isBuy defaults to true when the extra is missing.
			isBuy = mIntent.getBooleanExtra("isBuy", true);
			Log.i("confirm", "=========jsonarray=========");
			Log.i("confirm", jsonString);
			// A missing or malformed "data" extra leaves the cart empty because the exception is
			// swallowed; the list then has only the receiver and payment rows.
			cartListjJsonArray = new JSONArray(jsonString);
			getTotalPrice();
			getMainGoodList();
		} catch (Exception e) {

		}
		adapter = new ConfirmListAdapter();
		mXListView.setPullLoadEnable(false);
		mXListView.setPullRefreshEnable(false);
		mXListView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		initBottom();
		initValue();
	}

	private void getTotalPrice() {
		// 每次重新计算，避免重复累加
		totalPrice = 0;
		try {
			// Example: rows {type 1, currentPrice "12.50", goodsnum "2"} and {type 3, "5", "1"}
			// give 12.5×2 + 5×1 = 30.0. Rows of other types are skipped, and a bad number stops
			// the loop with the partial sum kept.
			for (int i = 0; i < cartListjJsonArray.length(); i++) {
				JSONObject jsonObject = cartListjJsonArray.getJSONObject(i);
				if (jsonObject.getString("type").equals("1") || jsonObject.getString("type").equals("3")) {
					String unitPriceString = jsonObject.getString("currentPrice");
					String amountString = jsonObject.getString("goodsnum");
					totalPrice += Float.parseFloat(unitPriceString) * Integer.parseInt(amountString);
					storeid = jsonObject.getString("storeid");

				}
			}
		} catch (Exception e) {
		}

	}

	private void getMainGoodList() {

		// Type "1" rows go to mainListjJsonArray in cart order, type "3" rows are grouped by
		// parentid in saleShoppingHm, and other types are dropped. getPayJson runs afterwards
		// because it needs both results.
		try {
			for (int i = 0; i < cartListjJsonArray.length(); i++) {
				JSONObject jsonObject = cartListjJsonArray.getJSONObject(i);
				if (jsonObject.getString("type").equals("1")) {
					mainListjJsonArray.put(jsonObject);
				} else {
					if (jsonObject.getString("type").equals("3")) {
						// 当是配件的时候，判断hashmap是否存在配件，若存在，读出链表，是不是标记id
						// 若不存在，创建链表，并存入HashMap中
						if (saleShoppingHm.containsKey(jsonObject.getString("parentid"))) {
							JSONArray saleJsonArray = saleShoppingHm.get(jsonObject.getString("parentid"));
							saleJsonArray.put(saleJsonArray.length(), jsonObject);
							saleShoppingHm.put(jsonObject.getString("parentid"), saleJsonArray);
						} else {
							JSONArray saleJsonArray = new JSONArray();
							saleJsonArray.put(saleJsonArray.length(), jsonObject);
							saleShoppingHm.put(jsonObject.getString("parentid"), saleJsonArray);
						}

					}
				}
			}

		} catch (Exception e) {

		}
		getPayJson();
	}

	private void getPayJson() {

		try {
			// Fills commitMessage.goodArray with one GoodMessage per main row, keyed by its index
			// ("0", "1", …), and one per linked accessory, keyed
			// "<mainIndex>sale<accessoryIndex>". For example, the second accessory of the first
			// main row becomes "0sale1", so no key is overwritten.
			for (int i = 0; i < mainListjJsonArray.length(); i++) {
				GoodMessage goodMessage = new GoodMessage();
				JSONObject jsonObject = mainListjJsonArray.getJSONObject(i);
				String productId = jsonObject.getString("goodsid");
				goodMessage.productId = Long.parseLong(jsonObject.getString("goodsid"));
				goodMessage.quantum = Integer.parseInt(jsonObject.getString("goodsnum"));
				goodMessage.skuId = Integer.parseInt(jsonObject.getString("skuid"));
				goodMessage.storeId = Integer.parseInt(jsonObject.getString("storeid"));
				goodMessage.unitPrice = jsonObject.getString("currentPrice");
				commitMessage.goodArray.put(i + "", goodMessage);
				String keyId;
				// Accessories point at their main row by goodsid in a direct purchase and by the
				// cart row id otherwise, the same keys haveGift and getGiftFromList use.
				if (isBuy) {
					keyId = productId;
				} else {
					keyId = jsonObject.getString("id");
				}

				if (saleShoppingHm.containsKey(keyId)) {

					JSONArray jsoncartArray = saleShoppingHm.get(keyId);

					try {
						for (int j = 0; j < jsoncartArray.length(); j++) {
							if (jsoncartArray.getJSONObject(j).getString("parentid").equals(keyId)) {
								GoodMessage goodMessage2 = new GoodMessage();

								goodMessage2.productId = Long
										.parseLong(jsoncartArray.getJSONObject(j).getString("goodsid"));
								goodMessage2.quantum = Integer
										.parseInt(jsoncartArray.getJSONObject(j).getString("goodsnum"));
								goodMessage2.skuId = Integer.parseInt(jsoncartArray.getJSONObject(j).getString("skuid"));
								goodMessage2.storeId = Integer
										.parseInt(jsoncartArray.getJSONObject(j).getString("storeid"));
								goodMessage2.unitPrice = jsoncartArray.getJSONObject(j).getString("currentPrice");

								commitMessage.goodArray.put(i + "sale" + j, goodMessage2);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}

			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	private void initBottom() {

		// Hides the select-all box, wires the pay button and writes the total into tvPrice with
		// two decimals.
		viewBottom = (LinearLayout) findViewById(R.id.view_shopping_choise);

		chChoise = (CheckBox) findViewById(R.id.chChoise);
		chChoise.setVisibility(View.GONE);
		btn_pay_bill = (Button) findViewById(R.id.btn_pay_bill);
		btn_pay_bill.setText(getString(R.string.common_confirm));
		btn_pay_bill.setOnClickListener(mListener);

		tvPrice = (TextView) findViewById(R.id.tvPrice);
		tvPrice.setText(getString(R.string.ConfirmOrderActivity_no_payment));
		// The pattern drops the leading zero for values under 1, so it is added by hand. 0.5
		// formats as ".50" and shows "¥ 0.50"; -0.5 formats as "-.50", loses its first character
		// and shows "¥ -0.50"; 25 shows "¥ 25.00".
		DecimalFormat df = new DecimalFormat("########.00");
//		向实付款添加小数点后两位
		String price;
		if (totalPrice == 0) {
			price="\u00A5 0.00";// ¥ 0.00
		} else if (totalPrice < 1 && totalPrice >= 0) {
			price="\u00A5 0" + df.format(totalPrice); // ¥
		} else if (totalPrice < 0 && totalPrice > -1) {
			price = "\u00A5" + " -0" + df.format(totalPrice).substring(1, df.format(totalPrice).length());
		} else {
			price = "\u00A5 " + df.format(totalPrice);
		}
		// The label is black and the amount uses the bg_title colour; the points checkbox handler
		// later replaces this text.
		tvPrice.setText((new Spanny(getString(R.string.pay_amount), new ForegroundColorSpan(Color.BLACK)))
				.append(price, new ForegroundColorSpan(getResources().getColor(R.color.bg_title))));
	}

	// 装载异步任务
	private void initValue() {

		// 获取默认地址
		runGetAddressListTask();
		// 获取积分电子券
		runGainIntegralNumberTask();
	}

	/**
	 * 获取地址列表
	 */
	private void runGetAddressListTask() {
		// Skips the request while a previous one is pending; the reply comes back on mHandler as
		// 104.
		if (getAddressListTask == null) {
			RequestParams params = new RequestParams();
			getAddressListTask = new PublicAsyncTask(mContext, mHandler,
					"/StoreServer/Store/GainBook", 104,
					params);
			getAddressListTask.execute();
		}
	}

	/**
	 * 获取积分电子券
	 */
	private void runGainIntegralNumberTask() {
		if (gainIntegralNumberTask == null) {
			RequestParams params = new RequestParams();
			// Sends the stored "username" value as the phone number; the reply arrives as 115.
			params.put("telphone",
					SharedPreferencesUtil.getInstance(mContext)
							.getStringValue("username"));
			gainIntegralNumberTask = new PublicAsyncTask(mContext,
					mHandler,
					"/ProductServer/Integral/GainIntegralNumber",
					115, params);
			gainIntegralNumberTask.execute();
		}
	}

	/**
	 * 获取地址列表成功后解析
	 */
	private void getAddressListSuccess(String value) {
		try {
			// Reads the "Data" text, parses it as an array and picks the first entry with isdefult
			// equal to 1. An empty list or any JSON error clears both flags, which leaves the pay
			// button blocked.
			String json = new JSONObject(value).getString("Data");
			if (json == null) {
				haveAddress = false;
				haveDefaultAddress = false;
				adapter.notifyDataSetChanged();
				return;
			}
			addressListJsonArray = new JSONArray(json);
			if (addressListJsonArray.length() <= 0) {
				haveAddress = false;
				haveDefaultAddress = false;
				adapter.notifyDataSetChanged();
				return;

			}
			haveAddress = true;
			// findDefaultAddress also copies that address into commitMessage.
			JSONObject dftObject = findDefaultAddress(addressListJsonArray);
			if (dftObject != null) {
				defaultAddress = dftObject.getString("receiveUserName") + " " + dftObject.getString("receiveUserTel")
						+ "\n" + dftObject.getString("provice") + dftObject.getString("city")
						+ dftObject.getString("deliveryAddress");
				defaultAddressId = dftObject.getString("consignee_id");
				haveDefaultAddress = true;
			} else {
				haveDefaultAddress = false;
			}

			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			haveAddress = false;
			haveDefaultAddress = false;
			adapter.notifyDataSetChanged();
			e.printStackTrace();
		}
		// Reached only when the list is non-empty or parsing failed, since the early returns skip
		// it.
		onLoadEnded(mXListView);
	}

	/**
	 * 寻找默认地址
	 */
	private JSONObject findDefaultAddress(JSONArray jsonArray) {
		try {
			// Returns the first entry whose isdefult is 1, after copying it into commitMessage; it
			// returns null when there is none or on any exception.
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				if (jsonArray.getJSONObject(i).getInt("isdefult") == 1) {
					buildAddress(jsonObject);
					return jsonObject;
				}
			}
		} catch (Exception e) {

		}

		return null;
	}

	/* 构建收货地址信息 */
	private void buildAddress(JSONObject jsonObject) {
		try {
			// Copies receiver fields into commitMessage. If a key is missing, fields set before it
			// keep their new values and later ones keep their old values.
			commitMessage.receiveUserName = jsonObject.getString("receiveUserName");
			commitMessage.receiveUserTel = jsonObject.getString("receiveUserTel");
			commitMessage.province = jsonObject.getString("provice");
			commitMessage.city = jsonObject.getString("city");
			commitMessage.deliveryArea = jsonObject.getString("deliveryArea");
			commitMessage.deliveryAddress = jsonObject.getString("deliveryAddress");
			commitMessage.deliveryZip = jsonObject.getString("deliveryZip");
		} catch (Exception e) {

		}
	}

	/**
	 * 获取积分电子券成功后解析
	 */
	private void handleGainIntegralNumberSuccess(String value) throws Exception {

		// Example: Integral 250, Proportion 100 and ECoupon 3 give 250/100 = 2 by integer
		// division, plus 3, so point = 5. A Proportion of 0 throws ArithmeticException, which
		// mHandler's catch turns into stopAllTask.
		JSONObject json = new JSONObject(value);
		pointJson = json.getJSONObject("Data");
		point = pointJson.getInt("Integral") / pointJson.getInt("Proportion") + pointJson.getInt("ECoupon");// 【结算积分除以换算系数+结算电子券】
		// Recomputes the total and refreshes the list so the payment row shows the new points
		// label.
		getTotalPrice();
		adapter.notifyDataSetChanged();

	}

	private void handleGainTransactionCodeSuccess(String value) throws Exception {
	}

	private void runCommitOrderTask() {

		try {
			// Two phases share this entry, and both replies return as 106. With no ORDER yet, it
			// validates and posts the order; once ORDER exists, it requests payment info for the
			// stored payOrdeNo with the current payment code.
			if (ORDER == null) {
				// An empty invoice title while the common receipt is checked, or an empty SMS code
				// while points are on, only shows a toast and sends nothing.
				if (TextUtils.isEmpty(commitMessage.invoice) && isCommonReceiptCheck) {
					showToast("请输入普通发票抬头!");

				} else if (TextUtils.isEmpty(commitMessage.SmsCode) && commitMessage.TAG_POINT) {
					showToast("请输入积分短信验证码!");

				} else {
					if (commitOrderTask == null) {
						LoadingDialog.showProgressDialog(mContext, mHandler);
						RequestParams params = new RequestParams();
						// buildCommitOrderString first pulls the payer, message and invoice values
						// into commitMessage.
						params.put("orderdata", buildCommitOrderString());
						commitOrderTask = new PublicAsyncTask(mContext, mHandler,
								"/OrderServer/Order/CommitOrder", 106, params);
						commitOrderTask.execute();

					}
				}
			} else {
				if (gainPayInfoTask == null) {
					LoadingDialog.showProgressDialog(mContext, mHandler);
					RequestParams params = new RequestParams();
					params.put("orderNo", ORDER.getJSONObject("Data").getString("payOrdeNo"));
					params.put("payment", String.valueOf(commitMessage.payment));
					gainPayInfoTask = new PublicAsyncTask(mContext, mHandler, "/PayServer/Pay/GainPayInfo",
							106, params);
					gainPayInfoTask.execute();

				}
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void runPay() {
		// Refreshes the title, button text and rows for the paid state. It then builds a PayOrder
		// from ORDER's Data and branches on the payment code the server returned, not on the local
		// selection.
		System.out.println("ORDER=" + ORDER);
		try {
			setTopViewTitle(getString(R.string.Pay_Confirm));
			btn_pay_bill.setText(getString(R.string.Pay));
			adapter.notifyDataSetChanged();
			JSONObject value = ORDER.getJSONObject("Data");

			// payAmount is divided by 100, so 2599 becomes 25.99. The pay type starts as ALIPAY
			// and is reset in the branches.
			PayOrder orderInfo = new PayOrder(value.getString("payOrdeNo"), value.getString("payTitle"),
					value.getDouble("payAmount") / 100, value.getString("payReamrk"), "", PayType.ALIPAY,
					value.getString("tn"), value.getString("backUrl"), value.getString("frontUrl"));

			int type = value.getInt("payment");
			if (type == 14) {
				orderInfo.setPayType(PayType.ALIPAY);
				ZTEPayFactory.getPay(PayType.ALIPAY).pay(this, new WeakReference<Handler>(pay_handler), orderInfo,
						false);
			} else if (type == 97) {
				if (value.getString("tn") != null && value.getString("tn").length() > 0) {

					orderInfo.setPayType(PayType.UNIONPAY);
					String tn = value.getString("tn");
					// Keeps only the text after "tn=", e.g. "x?tn=ABC" gives "ABC".
					orderInfo.setTn(tn.substring(tn.indexOf("tn=") + 3));
					// No handler is passed here; the result returns through onActivityResult under
					// RESULT_UNIPAY.
					ZTEPayFactory.getPay(PayType.UNIONPAY).pay(this, null, orderInfo, false);
				} else {
					Toast.makeText(mContext, value.getString("payReamrk"), Toast.LENGTH_SHORT).show();
				}

			} else if (type == 100) {// 货到付款
				
				// Cash on delivery has no payment step, so the success dialog opens at once with
				// status "1".
				showPayDialog("1", "货到付款订单提交成功");

			} else if (type == 16) {// 微信

				// The result does not come back here; onResume later reads the stored
				// weixinErrCode.
				sendPayReq(value);
			} else {
				Toast.makeText(mContext, getString(R.string.Pay_None), Toast.LENGTH_SHORT).show();
			}

		} catch (Exception e) {

			e.printStackTrace();

			// Any missing key in Data ends up here with the same toast as an unknown payment code.
			Toast.makeText(mContext, getString(R.string.Pay_None), Toast.LENGTH_SHORT).show();

		}
	}
//利用微信支付调起微信支付
	private void sendPayReq(JSONObject json) throws JSONException {
		// Every PayReq field comes from Data's ExtendData object; a missing key throws
		// JSONException to runPay's catch.
		JSONObject jsonParams = json.getJSONObject("ExtendData");

		IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
		api.registerApp("YOUR_WECHAT_APP_ID");
		PayReq req = new PayReq();
		req.appId = jsonParams.getString("appid");//应用ID
		req.partnerId = jsonParams.getString("partnerid");//商户号
		req.prepayId = jsonParams.getString("prepayid");//预支付交易回话ID
		req.nonceStr = jsonParams.getString("noncestr");//随机字符串
		req.timeStamp = jsonParams.getString("timestamp");//时间戳
		req.packageValue = jsonParams.getString("package");//扩展字段
		req.sign = jsonParams.getString("sign");//签名
		api.sendReq(req);
		return;
	}

	private void runAliPayCallBack(Message msg) {
		try {
			// Status is "1" when msg.arg2 is 9000 and "2" otherwise. The report goes to
			// PayCallBack with code 10, which has no case in mHandler, so its reply only closes
			// the loading dialog. The result dialog opens without waiting for that reply.
			String status = "2";
			if (msg.arg2 == 9000) {
				status = "1";

			}

			JSONObject value = ORDER.getJSONObject("Data");
			RequestParams params = new RequestParams();
			params.put("payOrdeNo", value.getString("payOrdeNo"));
			params.put("tn", value.getString("tn"));
			params.put("trade_no", value.getString("payOrdeNo"));
			params.put("trade_status", status);
			params.put("payAmount", value.getString("payAmount"));
			params.put("payment", value.getString("payment"));
			// The payment time is the device's local clock when the callback is handled.
			params.put("paymentDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString());
			params.put("payBackRemark", "");
			params.put("appBackremark", msg.obj.toString());
			payCallBackTask = new PublicAsyncTask(mContext, mHandler, "/PayServer/Pay/PayCallBack",
					10, params);
			payCallBackTask.execute();
			showPayDialog(status, msg.obj.toString());
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void runUnionPayCallBack(String data) {
		try {
			// Maps "success", "fail" and "cancel" in any case to a message and status; null counts
			// as failure, and any other text gives status "2" with an empty message.
			String msg = "";
			String status = "2";
			if (data == null) {
				msg = getString(R.string.Pay_Fail);
			} else if (data.equalsIgnoreCase("success")) {
				msg = getString(R.string.Pay_Success);
				status = "1";
			} else if (data.equalsIgnoreCase("fail")) {
				msg = getString(R.string.Pay_Fail);
			} else if (data.equalsIgnoreCase("cancel")) {
				msg = getString(R.string.Pay_Cancel);
			}

			JSONObject value = ORDER.getJSONObject("Data");
			RequestParams params = new RequestParams();
			params.put("payOrdeNo", value.getString("payOrdeNo"));
			params.put("tn", value.getString("tn"));
			params.put("trade_no", value.getString("payOrdeNo"));
			params.put("trade_status", status);
			params.put("payAmount", value.getString("payAmount"));
			params.put("payment", value.getString("payment"));
			params.put("paymentDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString());
			params.put("payBackRemark", "");
			params.put("appBackremark", msg);
			payCallBackTask = new PublicAsyncTask(mContext, mHandler, "/PayServer/Pay/PayCallBack",
					10, params);
			payCallBackTask.execute();
			showPayDialog(status, msg);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	private void showPayDialog(String status, String info) throws Exception {
		// Builds the result dialog from ORDER and commitMessage. Status "1" gives a three-button
		// success dialog whose wording depends on whether payment is 100; any other status gives a
		// one-button failure dialog that shows info.
		JSONObject value = ORDER.getJSONObject("Data");
		final String payId = value.getString("payOrdeNo");
		final PayDialog mDialog = new PayDialog(mContext);
		// Not cancelable, so only its buttons close it.
		mDialog.setCancelable(false);
		mDialog.setTvNameContent(commitMessage.receiveUserName);
		mDialog.setTvTelContent(commitMessage.receiveUserTel);
		mDialog.setTvAddressContent(commitMessage.province + commitMessage.city + commitMessage.deliveryArea
				+ commitMessage.deliveryAddress);
		// String.valueOf on the double: a payAmount of 2599 shows "￥25.99" and 2500 shows "￥25.0".
		mDialog.setTvMoneyContent("￥" + String.valueOf(value.getDouble("payAmount") / 100));
		mDialog.setTvOrderNoContent(value.getString("payOrdeNo"));
		if (status.equals("1")) {
//			判断是否为货到付款订单
			if(commitMessage.payment != 100){
				mDialog.setFirstLineContent(mContext.getString(R.string.Pay_Success));
				mDialog.setSecondLineContent(mContext.getString(R.string.Pay_Success_Des));
			}else{
				mDialog.setFirstLineContent(getString(R.string.pay_money_succeed));
				mDialog.setSecondLineContent(getString(R.string.pay_money_message));
			}
			
			mDialog.setButtonNum(2);
			mDialog.setPositiveBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.cancel();
					finishWithAnim();
				}
			});
			mDialog.setNegativeBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the order detail screen keyed by payOrdeNo, then closes this screen.
					Intent intent = new Intent(mContext, ActOrderInfo.class);
					intent.putExtra("orderNo", payId);
					intent.putExtra("orderStatusName", "");
					
					startActivity(intent);
					mDialog.cancel();
					finishWithAnim();
					
				}
			});
			mDialog.setCenterBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.cancel();
					try {

						// Opens a web page with the storeid from getTotalPrice appended as a query
						// parameter.
						Intent intent = new Intent();
						intent.putExtra("url",
								"http://h5.shop.example/Pages/YDSaleclub/ContractPackageList.aspx?Appid=YOUR_APP_ID&storeid="
										+ storeid + "&ctype=" + 0);
						intent.putExtra("title", "合约机");
						intent.setClass(mContext, WebActivity_.class);

						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					finishWithAnim();
				}
			});

		} else {
			// On failure only the dialog closes; the activity stays open with ORDER set, so
			// another tap on the pay button requests pay info again.
			mDialog.setPositiveBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.cancel();
				}
			});
			mDialog.setImageBackground(R.drawable.pay_fail);
			mDialog.setFirstLineContent(mContext.getString(R.string.Pay_Fail));
			mDialog.setSecondLineContent(info);
			mDialog.setButtonNum(1);
		}
		mDialog.show();
	}

	private String buildOrderProductJsonArray() {
		// Emits one object per goodArray entry in HashMap iteration order rather than cart order,
		// e.g. {"productid":5,"skuid":2,"unitprice":"12.50","quantum":2,"storeid":7}. unitprice
		// stays a quoted string while the other values are bare numbers, and the trailing comma
		// after the last object is removed.
		StringBuilder json = new StringBuilder();
		json.append('[');
		if (commitMessage.goodArray.size() > 0) {
			Iterator<String> iter = commitMessage.goodArray.keySet().iterator();
			while (iter.hasNext()) {
				Object key = iter.next();
				GoodMessage val = commitMessage.goodArray.get(key);
				json.append('{');
				json.append("\"productid\":").append(val.productId).append(',');
				json.append("\"skuid\":").append(val.skuId).append(',');
				json.append("\"unitprice\":").append('"').append(val.unitPrice).append("\",");
				json.append("\"quantum\":").append(val.quantum).append(',');
				json.append("\"storeid\":").append(val.storeId);
				json.append('}').append(',');
			}
		}
		json.deleteCharAt(json.length() - 1);
		json.append(']');
		return json.toString();
	}

	private String buildDeliveryInfoJsonObject() {
		// Each value goes through String.valueOf and JSONObject.quote, so quotes are escaped and
		// an unset field is sent as the string "null".
		StringBuilder json = new StringBuilder();
		json.append('{');
		json.append("\"ReceiveUserName\":").append(JSONObject.quote(String.valueOf(commitMessage.receiveUserName)))
				.append(',');
		json.append("\"ReceiveUserTel\":").append(JSONObject.quote(String.valueOf(commitMessage.receiveUserTel)))
				.append(',');
		json.append("\"Provice\":").append(JSONObject.quote(String.valueOf(commitMessage.province))).append(',');
		json.append("\"City\":").append(JSONObject.quote(String.valueOf(commitMessage.city))).append(',');
		json.append("\"DeliveryArea\":").append(JSONObject.quote(String.valueOf(commitMessage.deliveryArea))).append(',');
		json.append("\"DeliveryAddress\":").append(JSONObject.quote(String.valueOf(commitMessage.deliveryAddress)))
				.append(',');
		json.append("\"DeliveryZip\":").append(JSONObject.quote(String.valueOf(commitMessage.deliveryZip)));
		json.append('}');
		return json.toString();
	}

	private String buildCommitOrderString() {
		// The order of calls matters: payer and view values are copied into commitMessage before
		// the product and delivery parts are rendered. The SmsCode key appears only when points
		// are on and a code was entered, and payment is written as a bare number.
		StringBuilder json = new StringBuilder();
		getPayUserNameAndTel();
		getDataFromView();
		String orderProductString = buildOrderProductJsonArray();
		String deliveryInfoString = buildDeliveryInfoJsonObject();
		json.append('{');
		json.append("\"orderProduct\":").append(orderProductString).append(',');
		json.append("\"payContactName\":").append(JSONObject.quote(String.valueOf(commitMessage.payContactName))).append(',');
		json.append("\"payContactTel\":").append(JSONObject.quote(String.valueOf(commitMessage.payContactTel))).append(',');
		json.append("\"leaveMessage\":").append(JSONObject.quote(String.valueOf(commitMessage.leaveMessage))).append(',');
		json.append("\"invoice\":").append(JSONObject.quote(String.valueOf(commitMessage.invoice))).append(',');
		json.append("\"deliveryInfo\":").append(deliveryInfoString).append(',');
		if (!TextUtils.isEmpty(commitMessage.SmsCode) && commitMessage.TAG_POINT) {

			json.append("\"SmsCode\":").append(JSONObject.quote(commitMessage.SmsCode)).append(',');
		}

		json.append("\"payment\":").append(commitMessage.payment);
		json.append('}');
		return json.toString();
	}

	private void getDataFromView() {
		// Message and invoice come from the bound row views when present, else empty. The invoice
		// is sent only while the common-receipt box is checked, so text left in a hidden field is
		// dropped.
		commitMessage.payContactName = pay_username;
		commitMessage.payContactTel = pay_usertel;
		// 留言
		if (msgView == null) {
			commitMessage.leaveMessage = "";
		} else {
			commitMessage.leaveMessage = msgView.messageEditText.getText().toString();

		}
		if (rcpOrderView == null) {
			commitMessage.invoice = "";
		} else {
			if (isCommonReceiptCheck) {
				commitMessage.invoice = rcpOrderView.et_common_receipt.getText().toString();
			} else {
				commitMessage.invoice = "";
			}
		}

	}

	private void saveChoice() {
		// Copies the current editor text into commitMessage before another screen opens; onResume
		// puts it back through recoveryChoice.
		if (msgView != null) {
			commitMessage.leaveMessage = msgView.messageEditText.getText().toString();
		}
		if (rcpOrderView != null) {
			commitMessage.invoice = rcpOrderView.et_common_receipt.getText().toString();
		}
	}

	private void recoveryChoice() {
		// Writes the stored message and invoice back into the editors when a value is kept.
		if (msgView != null) {
			if (commitMessage.leaveMessage != null && commitMessage.leaveMessage != "") {
				msgView.messageEditText.setText(commitMessage.leaveMessage);
			}
		}
		if (rcpOrderView != null) {
			if (commitMessage.invoice != null && commitMessage.invoice != "") {
				rcpOrderView.et_common_receipt.setText(commitMessage.invoice);
			}
		}
	}

	private void getPayUserNameAndTel() {
		// 付款人姓名和电话都使用本地保存的用户名
		pay_usertel = SharedPreferencesUtil.getInstance(mContext).getStringValue("username");
		pay_username = pay_usertel;
	}

	/**
	 * 选择地址回调
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_ADD_ADDRESS expects the address under "Data" in the reply JSON, while
		// RESULT_MANAGE_ADDRESS expects the address object itself. In both cases a missing
		// "address" extra reloads the address book instead, and results other than RESULT_OK are
		// ignored.
		switch (requestCode) {
		case RESULT_ADD_ADDRESS:

			if (resultCode == RESULT_OK) {
				if (data != null) {

					String addid = data.getStringExtra("address");

					Log.i("zzzz", "addid:" + addid);
					if (addid != null) {
						try {
							JSONObject retObject = new JSONObject(addid)
									.getJSONObject("Data");

							if (retObject != null) {
								buildAddress(retObject);
								defaultAddress = retObject.getString("receiveUserName") + " "
										+ retObject.getString("receiveUserTel") + "\n"
										+ retObject.getString("provice") + retObject.getString("city")
										+ retObject.getString("deliveryAddress");
								defaultAddressId = retObject.getString("consignee_id");
								haveDefaultAddress = true;
								haveAddress = true;
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Log.i("zzzz", "JSONException:" + e.toString());
						}

						adapter.notifyDataSetChanged();
					} else {
						runGetAddressListTask();
					}
				}
			}
			break;
		case RESULT_MANAGE_ADDRESS:
			if (resultCode == RESULT_OK) {
				if (data != null) {

					String addid = data.getStringExtra("address");
					if (addid != null) {
						try {
							// 更换地址
							JSONObject retObject = new JSONObject(addid);
							buildAddress(retObject);
							if (retObject != null) {
								defaultAddress = retObject.getString("receiveUserName") + " "
										+ retObject.getString("receiveUserTel") + "\n"
										+ retObject.getString("provice") + retObject.getString("city")
										+ retObject.getString("deliveryAddress");
								defaultAddressId = retObject.getString("consignee_id");
								haveDefaultAddress = true;
							}

							adapter.notifyDataSetChanged();
						} catch (JSONException e) {
							e.printStackTrace();
							Log.i("zzzz", "e:" + e.toString());
						}

					} else {
						runGetAddressListTask();
					}
				}
			}
			break;

		case RESULT_UNIPAY:
			// The "pay_result" string is mapped to a status and message in runUnionPayCallBack.
			Bundle bundle = data.getExtras();
			String str = bundle.getString("pay_result");

			runUnionPayCallBack(str);
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * 返回按钮事件
	 */
	@Override
	public void onBackPressed() {

		finish();
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to this screen, including from the address screens and the payment
		// apps.
		recoveryChoice();
		// 第三方微信支付回调
		checkNeedWeixnPayCallBack();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		totalPrice = 0;
		// Cancels and clears the four task fields handled in stopAllTask.
		stopAllTask();
		destoryImageBackGround();
	}

	/**
	 * 结束所有任务
	 */
	private void stopAllTask() {
		if (getAddressListTask != null) {
			getAddressListTask.cancel();
			getAddressListTask = null;
		}
		if (commitOrderTask != null) {
			commitOrderTask.cancel();
			commitOrderTask = null;
		}
		if (payCallBackTask != null) {
			payCallBackTask.cancel();
			payCallBackTask = null;
		}
		if (gainPayInfoTask != null) {
			gainPayInfoTask.cancel();
			gainPayInfoTask = null;
		}
	}

	private void destoryImageBackGround() {
	}

	// 检查是否需要上报微信支付结果
	private void checkNeedWeixnPayCallBack() {
		Log.i("weixin", "weixinErrCode = " + SharedPreferencesUtil.getInstance(this).getIntegerValue("weixinErrCode"));
		// A stored value other than 1 means a result is waiting. It is reported once, then the key
		// is set back to 1 so later resumes skip it.
		if (SharedPreferencesUtil.getInstance(this).getIntegerValue("weixinErrCode") != 1) {
			runWeixinPayCallBack(SharedPreferencesUtil.getInstance(this).getIntegerValue("weixinErrCode"));
			SharedPreferencesUtil.getInstance(this).putIntegerValue("weixinErrCode", 1);
		}

	}

	private void runWeixinPayCallBack(int weixinErrCode) {
		try {
			// 0 maps to success, -1 to failure, -2 to cancel, and any other code to status "2"
			// with an empty message. It reads ORDER's Data, so it needs an order from an earlier
			// 106 reply; any exception is printed and nothing is sent.
			Log.i("weixin", "runWeixinPayCallBack weixinErrCode = " + weixinErrCode);

			String msg = "";
			String status = "2";
			if (weixinErrCode == 0) {
				msg = "支付成功";
				status = "1";

			} else if (weixinErrCode == -1) {
				msg = "支付失败";
			} else if (weixinErrCode == -2) {
				msg = "支付取消";
			}

			JSONObject value = ORDER.getJSONObject("Data");
			RequestParams params = new RequestParams();
			params.put("payOrdeNo", value.getString("payOrdeNo"));
			params.put("tn", value.getString("tn"));
			params.put("trade_no", value.getString("payOrdeNo"));
			params.put("trade_status", status);
			params.put("payAmount", value.getString("payAmount"));
			params.put("payment", value.getString("payment"));
			params.put("paymentDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()).toString());
			params.put("payBackRemark", "");
			params.put("appBackremark", msg);
			payCallBackTask = new PublicAsyncTask(mContext, mHandler, "/PayServer/Pay/PayCallBack",
					10, params);
			payCallBackTask.execute();
			showPayDialog(status, msg);
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * 订单物品
	 */
	private class GoodMessage {
		/**
		 * One order line as sent in orderProduct; unitPrice keeps the cart's text unchanged.
		 */
		long productId;
		int skuId;
		int storeId;
		String unitPrice;

		int quantum;

	}

	/**
	 * 提交订单数据集
	 */
	private class CommitMessage {
		/**
		 * Keys are built by getPayJson, main lines and accessories alike.
		 */
		HashMap<String, GoodMessage> goodArray = new HashMap<String, GoodMessage>();// 整个商品List
		//	里面还包含子商品的list
		String payContactName;
		String payContactTel;
		String receiveUserName;
		String receiveUserTel;
		String province;
		String city;
		String deliveryArea;
		String deliveryAddress;
		/**
		 * TAG_POINT flips with the points checkbox; SmsCode is cleared on every flip and filled
		 * from PointDialog.
		 */
		Boolean TAG_POINT = false;
		String SmsCode ="";
		String deliveryZip;
		String leaveMessage ;
		String invoice;
		String payReamrk;
		/**
		 * receiptType is 0 for none, 1 for common and 2 for special, toggled by the receipt
		 * checkboxes.
		 */
		int receiptType;
		/**
		 * 0 until chosen; the alipay, weixin, unionpay and arrival checkboxes set 14, 16, 97 and
		 * 100.
		 */
		int payment;

	}

	private class OrderItemView {

	}

	/**
	 * 控件类型
	 */

	private class ItemType {
		/**
		 * Stored in ItemTag.type so that a recycled row view is reused only for the same kind of
		 * row.
		 */
		public static final int TYPE_BLANK = 0;
		public static final int TYPE_RECEIVERINFO = 1;
		public static final int TYPE_PAYMENTMODE = 2;
		public static final int TYPE_GOODINFO = 3;
		public static final int TYPE_RECEIPTORDER = 4;
		public static final int TYPE_MESSAGE = 5;
	}

	/**
	 * 控件容器
	 */

	private class ItemTag {
		/**
		 * Only the holder that matches type is filled.
		 */
		int type;
		ReceiverInfoView rcvItem;
		PaymentModeView payItem;
		GoodInfoView gdItem;
		ReceiptOrderView rcpItem;
		MessageView msgItem;
	}

	/**
	 * 收货人信息
	 */
	public class ReceiverInfoView {
		TextView receiverInfoTextView;
	}

	/**
	 * 支付方式
	 */
	public class PaymentModeView {
		TextView paymentModeTextView;
		CheckBox weixinModeCheckBox;
		CheckBox alipayModeCheckBox;
		CheckBox unionpayModeCheckBox;
		CheckBox cb_select_arrival;
		CheckBox cb_select_point;
		
		TextView weixinRecommendTextView;
		TextView alipayRecommendTextView;
		TextView unionpayRecommendTextView;
	}

	/**
	 * 商品信息
	 */
	public class GoodInfoView {
		CheckBox goodInfoCheckBox;
		ImageView goodInfoImageView;
		TextView goodInfoTextView;
		TextView goodSizeTextView;
		TextView goodColortTextView;
		TextView goodPriceTextView;
		TextView goodAmountTextView;
		TextView goodGiftTextView;
		TextView tvGoodPackage;

		LinearLayout setGoodAmountLinearLayout;

		LinearLayout giftLinearLayout;// 小赠品
		TextView giftTextView;
		TextView totalPriceTextView;

		TextView giftInfoTextView;
	}

	/**
	 * 发票抬头
	 */
	public class ReceiptOrderView {
		CheckBox commonReceiptCheckBox;
		CheckBox specialReceiptCheckBox;
		EditText receiptTitleEditText;
		EditText et_common_receipt;
		TextView tv_special_receipt;
		TextView tv_contact_service;

		TextView contactServiceTextView;
	}

	/**
	 * 订单留言信息
	 */
	public class MessageView {
		EditText messageEditText;
	}

	/**
	 * 整列表适配器
	 */

	private class ConfirmListAdapter extends BaseAdapter {

		/**
		 * Updated on each getCount call and used by getView as the upper bound for product rows.
		 */
		int count = 0;

		/**
		 * Position of the editor touched last; the row at that position requests focus when it is
		 * rebound.
		 */
		private int index = -1;

		public int getCount() {
			// 商品数量
			count = mainListjJsonArray.length() + 2;
			// Example: three main goods give five rows, with the receiver at 0, payment at 1 and
			// goods at 2 to 4.
			return count;

		}

		public Object getItem(int position) {

			JSONObject jsonObject = null;
			try {
				jsonObject = mainListjJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Positions outside these ranges return null.
			View retView = null;
			Log.i("confirmorder", "**********************");
			if (position == 0) {
				retView = addSetReceiverInfo(convertView);
			} else if (position == 1) {
				retView = addSetPaymentMode(convertView);
			} else if (position > 1 && position < count) {
				retView = addGoodInfo(convertView, position);
			}
			return retView;
		}

		// 收货人信息设置---------------
		private View addSetReceiverInfo(View convertView) {

			// Reuses convertView only when its tag marks it as a receiver row; otherwise it
			// inflates and tags a new one.
			if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_RECEIVERINFO)) {
				ItemTag tag = (ItemTag) convertView.getTag();
				// The shared rcvInfoView field is repointed at this row's holder on every bind.
				rcvInfoView = tag.rcvItem;
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_confirm_order_receiver, null);
				rcvInfoView = new ReceiverInfoView();
				rcvInfoView.receiverInfoTextView = (TextView) convertView.findViewById(R.id.tv_receiver_info);
				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_RECEIVERINFO;
				tag.rcvItem = rcvInfoView;
				convertView.setTag(tag);

			}

			if (haveDefaultAddress) {
				rcvInfoView.receiverInfoTextView.setText(defaultAddress);
			} else {
				rcvInfoView.receiverInfoTextView.setText(getString(R.string.ConfirmOrderActivity_receiver_info));
			}
			// Once an order exists, the address can no longer be changed.
			if (ORDER != null) {
				rcvInfoView.receiverInfoTextView.setEnabled(false);
			} else {
				rcvInfoView.receiverInfoTextView.setEnabled(true);
			}
			rcvInfoView.receiverInfoTextView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Saves message and invoice text first; onResume restores it when this screen
					// returns.
					saveChoice();

					// With no address at all, opens the add screen with blank fields and isdefult
					// 1, whose reply comes back as RESULT_ADD_ADDRESS. Otherwise the selection
					// screen opens with the current default id.
					if (!haveAddress) {
						Intent addIntent = new Intent(mContext, AddAddressActivity_.class);
						addIntent.putExtra("page_from", "CommitOrder");
						addIntent.putExtra("consignee_id", "");
						addIntent.putExtra("receiveUserName", "");
						addIntent.putExtra("receiveUserTel", "");
						addIntent.putExtra("provice", "");
						addIntent.putExtra("provicecode", "");
						addIntent.putExtra("city", "");
						addIntent.putExtra("citycode", "");
						addIntent.putExtra("deliveryArea", "");
						addIntent.putExtra("deliveryAreacode", "");
						addIntent.putExtra("deliveryAddress", "");
						addIntent.putExtra("deliveryZip", "");
						addIntent.putExtra("isEdit", false);
						addIntent.putExtra("pay_usertel", "");
						addIntent.putExtra("pay_username", "");
						addIntent.putExtra("isdefult", 1);

						((Activity) mContext).startActivityForResult(addIntent, RESULT_ADD_ADDRESS);

					} else {
						Intent intent = new Intent(mContext, SelectAddressActivity_.class);

						intent.putExtra("AddressId", defaultAddressId);
						((Activity) mContext).startActivityForResult(intent, RESULT_MANAGE_ADDRESS);

					}
				}
			});

			return convertView;
		}

		// 支付方式设置----------------
		private View addSetPaymentMode(View convertView) {

			if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_PAYMENTMODE)) {
				ItemTag tag = (ItemTag) convertView.getTag();
				payModeView = tag.payItem;
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_set_payment_mode, null);
				payModeView = new PaymentModeView();
				payModeView.paymentModeTextView = (TextView) convertView.findViewById(R.id.tv_payment_mode);
				payModeView.weixinModeCheckBox = (CheckBox) convertView.findViewById(R.id.cb_select_weixin);
				payModeView.alipayModeCheckBox = (CheckBox) convertView.findViewById(R.id.cb_select_alipay);
				payModeView.unionpayModeCheckBox = (CheckBox) convertView.findViewById(R.id.cb_select_unionpay);
				// 货到付款
				payModeView.cb_select_arrival = (CheckBox) convertView.findViewById(R.id.cb_select_arrival);
				// 积分电子券
				payModeView.cb_select_point = (CheckBox) convertView.findViewById(R.id.cb_select_point);

				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_PAYMENTMODE;
				tag.payItem = payModeView;
				convertView.setTag(tag);

			}

			// Restores the checked box from commitMessage.payment on each bind; with payment 0 no
			// box is changed.
			if (commitMessage.payment == 16) {
				payModeView.weixinModeCheckBox.setChecked(true);
			} else if (commitMessage.payment == 14) {
				payModeView.alipayModeCheckBox.setChecked(true);
			} else if (commitMessage.payment == 97) {
				payModeView.unionpayModeCheckBox.setChecked(true);
			} else if (commitMessage.payment == 100) {
				payModeView.cb_select_arrival.setChecked(true);
			}
			
			try {
				// The label shows the raw integral and coupon counts plus the computed discount;
				// before the reply arrives it shows zeros.
				if (pointJson != null) {

					payModeView.cb_select_point.setText(
							new Spanny("积分" + pointJson.getInt("Integral") + ",电子券" + pointJson.getInt("ECoupon"),
									new ForegroundColorSpan(Color.BLACK))
											.append("  抵￥" + point, new ForegroundColorSpan(
													getResources().getColor(R.color.bg_title))));

				} else {
					payModeView.cb_select_point
							.setText(new Spanny("积分" + 0 + ",电子券" + 0, new ForegroundColorSpan(Color.BLACK))
									.append("  抵￥" + 0, new ForegroundColorSpan(getResources().getColor(R.color.bg_title))));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The four payment boxes act as a single choice: each click checks its own box,
			// unchecks the other three and stores its code.
			payModeView.weixinModeCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					payModeView.weixinModeCheckBox.setChecked(true);
					payModeView.alipayModeCheckBox.setChecked(false);
					payModeView.unionpayModeCheckBox.setChecked(false);
					payModeView.cb_select_arrival.setChecked(false);
					commitMessage.payment = 16;

				}
			});
			payModeView.alipayModeCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					payModeView.weixinModeCheckBox.setChecked(false);
					payModeView.alipayModeCheckBox.setChecked(true);
					payModeView.unionpayModeCheckBox.setChecked(false);
					payModeView.cb_select_arrival.setChecked(false);

					commitMessage.payment = 14;
				}
			});

			payModeView.unionpayModeCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					payModeView.weixinModeCheckBox.setChecked(false);
					payModeView.alipayModeCheckBox.setChecked(false);
					payModeView.unionpayModeCheckBox.setChecked(true);
					payModeView.cb_select_arrival.setChecked(false);

					commitMessage.payment = 97;
				}
			});
			payModeView.cb_select_arrival.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					payModeView.weixinModeCheckBox.setChecked(false);
					payModeView.alipayModeCheckBox.setChecked(false);
					payModeView.unionpayModeCheckBox.setChecked(false);
					payModeView.cb_select_arrival.setChecked(true);

					commitMessage.payment = 100;
				}
			});
			// Toggles points use and resets the SMS code. Turning it on while point is below 1 is
			// refused and the box is unchecked. Otherwise the shown amount is total minus point,
			// floored at zero: total 25 with point 5 shows "¥ 20.00", and total 3 with point 5
			// shows "¥ 0.00". Turning it off shows the full total. Only tvPrice changes.
			payModeView.cb_select_point.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					System.out.println("cb_select_point");
					commitMessage.TAG_POINT = !commitMessage.TAG_POINT;
					commitMessage.SmsCode = "";
					DecimalFormat df = new DecimalFormat("########.00");
					if (point < 1 && commitMessage.TAG_POINT) {
						showToast("没有可兑换的积分!");
						commitMessage.TAG_POINT = false;
						payModeView.cb_select_point.setChecked(false);
					} else {

						float temp = 0;
						if (commitMessage.TAG_POINT) {
							if (totalPrice - point > 0) {
								temp = totalPrice - point;
							}

						} else {
							temp = totalPrice;
						}

						// Same formatting as initBottom: 0.5 gives "¥ 0.50" and 20 gives "¥
						// 20.00".
						String price;
						if (temp == 0) {
							price = "\u00A5 0.00";
						} else if (temp < 1 && temp >= 0) {
							price = "\u00A5 0" + df.format(temp); // ¥
						} else if (totalPrice < 0 && temp > -1) {
							price = "\u00A5" + " -0" + df.format(temp).substring(1, df.format(temp).length());

						} else {
							price = "\u00A5 " + df.format(temp);
						}
						System.out.println("price=" + price);
						tvPrice.setText(
								(new Spanny(getString(R.string.pay_amount), new ForegroundColorSpan(Color.BLACK)))
										.append(price,
												new ForegroundColorSpan(
														getResources().getColor(R.color.bg_title))));

					}
				}
			});
			return convertView;
		}

		// 商品信息---------------
		private View addGoodInfo(View convertView, int position) {

			GoodInfoView gdInfoView;
			// Goods rows share one layout; the amount editor, gift text and total views are hidden
			// when the view is first built.
			if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_GOODINFO)) {
				ItemTag tag = (ItemTag) convertView.getTag();
				gdInfoView = tag.gdItem;
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.item_good_order_info, null);

				gdInfoView = new GoodInfoView();
				gdInfoView.goodInfoCheckBox = (CheckBox) convertView.findViewById(R.id.cb_select);
				gdInfoView.goodInfoCheckBox.setVisibility(View.GONE);

				gdInfoView.goodInfoImageView = (ImageView) convertView.findViewById(R.id.iv_good_info);
				gdInfoView.goodInfoTextView = (TextView) convertView.findViewById(R.id.tv_good_info);
				gdInfoView.goodSizeTextView = (TextView) convertView.findViewById(R.id.tv_good_size);
				gdInfoView.goodColortTextView = (TextView) convertView.findViewById(R.id.tv_good_color);

				gdInfoView.goodPriceTextView = (TextView) convertView.findViewById(R.id.tv_good_prices);
				gdInfoView.goodAmountTextView = (TextView) convertView.findViewById(R.id.tv_good_amount);

				gdInfoView.goodGiftTextView = (TextView) convertView.findViewById(R.id.tv_good_gift);
				gdInfoView.tvGoodPackage = (TextView) convertView.findViewById(R.id.tv_good_package);
				gdInfoView.setGoodAmountLinearLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_good_dynamic_info);
				gdInfoView.setGoodAmountLinearLayout.setVisibility(View.GONE);

				gdInfoView.giftInfoTextView = (TextView) convertView.findViewById(R.id.tv_good_gift_text);
				gdInfoView.giftInfoTextView.setVisibility(View.GONE);

				gdInfoView.giftLinearLayout = (LinearLayout) convertView.findViewById(R.id.ll_order_gift);
				gdInfoView.giftTextView = (TextView) convertView.findViewById(R.id.tv_order_gift);
				gdInfoView.totalPriceTextView = (TextView) convertView.findViewById(R.id.tv_total_price);
				gdInfoView.totalPriceTextView.setVisibility(View.GONE);
				gdInfoView.giftLinearLayout.setVisibility(View.GONE);

				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_GOODINFO;
				tag.gdItem = gdInfoView;
				convertView.setTag(tag);
			}

			try {
				// List position 2 maps to the first main good.
				JSONObject jsonObject = mainListjJsonArray.getJSONObject(position - 2);
				String imgUrlString = jsonObject.getString("img_url");
				String zhaiyaoString = jsonObject.getString("title");
				// These bare lookups throw JSONException when a key is missing, which ends binding
				// with the error toast.
				jsonObject.getString("goodsid");
				jsonObject.getString("color_title");
				jsonObject.getString("unit_title");
				String priceString = jsonObject.getString("currentPrice");
				String amountString = jsonObject.getString("goodsnum");

				String unit_id = jsonObject.getString("unit_id");
				String unit_basetitle = jsonObject.getString("unit_basetitle");
				String unit_title = jsonObject.getString("unit_title");
				String color_id = jsonObject.getString("color_id");
				String color_title = jsonObject.getString("color_title");
				String color_basetitle = jsonObject.getString("color_basetitle");
				String package_id = jsonObject.getString("package_id");
				String package_title = jsonObject.getString("package_title");
				String package_basetitle = jsonObject.getString("package_basetitle");


				gdInfoView.goodInfoImageView.setTag(imgUrlString);
				DisplayImageOptions options = UILApplication.setOptions();
				ImageLoader imageLoader = ImageLoader.getInstance();
				// The image loads asynchronously with the app-wide options from UILApplication.
				imageLoader.displayImage(imgUrlString, gdInfoView.goodInfoImageView, options);

				gdInfoView.goodInfoTextView.setText(zhaiyaoString);
				// An id of "0" means no size option and blanks the text. Otherwise the base title
				// gets the colon string appended when non-empty and is drawn black before the
				// option value.
				if (unit_id.equals("0")) {
					gdInfoView.goodSizeTextView.setText("");
				} else {
					gdInfoView.goodSizeTextView.setVisibility(View.VISIBLE);
					if (unit_basetitle.length() > 0) {
						unit_basetitle = unit_basetitle + getString(R.string.good_colon);
					}
					gdInfoView.goodSizeTextView.setText(Html
							.fromHtml("<font color=#000000>" + unit_basetitle + "</font> "
									+ "<font color=#FE3674>" + unit_title + "</font>"));
				}

				if (color_id.equals("0")) {
					gdInfoView.goodColortTextView.setText("");
				} else {
					gdInfoView.goodColortTextView.setVisibility(View.VISIBLE);
					if (color_basetitle.length() > 0) {
						color_basetitle = color_basetitle + getString(R.string.good_colon);
					}
					gdInfoView.goodColortTextView.setText(
							Html.fromHtml("<font color=#000000>" + color_basetitle + "</font> "
									+ "<font color=#FE3674>" + color_title + "</font>"));
				}
				// Unlike size and colour, an absent package hides its view entirely.
				if (package_id.equals("0")) {
					gdInfoView.tvGoodPackage.setVisibility(View.GONE);
				} else {
					gdInfoView.tvGoodPackage.setVisibility(View.VISIBLE);
					if (package_basetitle.length() > 0) {
						package_basetitle = package_basetitle + getString(R.string.good_colon);
					}
					gdInfoView.tvGoodPackage.setText(Html
							.fromHtml("<font color=#000000>" + package_basetitle + "</font> "
									+ "<font color=#FE3674>" + package_title + "</font>"));
				}
				gdInfoView.goodPriceTextView.setText(Html.fromHtml("<font color=#000000>"
						+ getString(R.string.good_prices) + "</font> " + "<font color=#FE3674>"
						+ priceString + "</font>"));
				gdInfoView.goodAmountTextView.setText(Html
						.fromHtml("<font color=#000000>" + getString(R.string.good_amount) + "</font> "
								+ "<font color=#FE3674>" + amountString + "</font>"));

				// 赠品
				if (haveGift(jsonObject)) {

					// 分辨是不是立即购买
					if (isBuy) {
						// Gifts are looked up under the same key getPayJson used: goodsid for a
						// direct purchase, the cart row id otherwise.
						String giftString = getGiftFromList(jsonObject.getString("goodsid"));
						gdInfoView.goodGiftTextView.setText(Html
								.fromHtml("<font color=#FE3674>"
										+ getString(R.string.ConfirmOrderActivity_have_gift)
										+ "</font> " + "<font color=#000000>" + giftString
										+ "</font>"));

					} else {
						String giftString = getGiftFromList(jsonObject.getString("id"));
						gdInfoView.goodGiftTextView.setText(Html
								.fromHtml("<font color=#FE3674>"
										+ getString(R.string.ConfirmOrderActivity_have_gift)
										+ "</font> " + "<font color=#000000>" + giftString
										+ "</font>"));
					}

				} else {
					// INVISIBLE keeps the gift line's space in the layout.
					gdInfoView.goodGiftTextView.setVisibility(View.INVISIBLE);
				}

			} catch (Exception e) {
				Toast.makeText(mContext, "Get goodinfo error", Toast.LENGTH_SHORT).show();

			}

			return convertView;
		}

		// 发票信息设置-------------------------------------------------------------------------------------------------------------
		private View addReceiptOrder(View convertView, int position) {

			// Builds the invoice row; both checkbox states come from commitMessage.receiptType,
			// and the title editor shows while the common receipt is chosen.
			if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_RECEIPTORDER)) {
				Log.i("confirmorder", "hi nice to meeting you");
				ItemTag tag = (ItemTag) convertView.getTag();
				rcpOrderView = tag.rcpItem;
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_order_receipt, null);
				rcpOrderView = new ReceiptOrderView();
				rcpOrderView.commonReceiptCheckBox = (CheckBox) convertView.findViewById(R.id.cb_common_receipt);
				rcpOrderView.specialReceiptCheckBox = (CheckBox) convertView
						.findViewById(R.id.cb_special_receipt);
				rcpOrderView.receiptTitleEditText = (EditText) convertView.findViewById(R.id.et_receipt_title);
				rcpOrderView.et_common_receipt = (EditText) convertView.findViewById(R.id.et_common_receipt);
				rcpOrderView.tv_special_receipt = (TextView) convertView.findViewById(R.id.tv_special_receipt);
				rcpOrderView.tv_contact_service = (TextView) convertView.findViewById(R.id.tv_contact_service);

				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_RECEIPTORDER;
				tag.rcpItem = rcpOrderView;
				convertView.setTag(tag);

			}

			Log.i("confirmorder", "&&&&&&&commitMessage.receiptType=" + commitMessage.receiptType);
			if (commitMessage.receiptType == 1) {
				Log.i("confirmorder", "**commitMessage.receiptType == 1**");
				rcpOrderView.commonReceiptCheckBox.setChecked(true);
				rcpOrderView.specialReceiptCheckBox.setChecked(false);
			} else if (commitMessage.receiptType == 2) {
				Log.i("confirmorder", "**commitMessage.receiptType == 2**");

				rcpOrderView.commonReceiptCheckBox.setChecked(false);
				rcpOrderView.specialReceiptCheckBox.setChecked(true);
			} else {
				Log.i("confirmorder", "**null**");

				rcpOrderView.commonReceiptCheckBox.setChecked(false);
				rcpOrderView.specialReceiptCheckBox.setChecked(false);
			}
			// 普通发票输入框
			if (isCommonReceiptCheck) {
				rcpOrderView.et_common_receipt.setVisibility(View.VISIBLE);

			}

			if (commitMessage.invoice != null) {
				if (commitMessage.invoice != "") {
					rcpOrderView.et_common_receipt.setText(commitMessage.invoice);
				}
			}

			rcpOrderView.et_common_receipt.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

				}

				@Override
				public void afterTextChanged(Editable arg0) {
					// Keeps invoice in step with the editor as the user types.
					commitMessage.invoice = rcpOrderView.et_common_receipt.getText().toString();

				}
			});

			rcpOrderView.commonReceiptCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Clicking the checked box clears the choice (type 0); clicking the unchecked
					// one selects it and unchecks the other box.
					if (commitMessage.receiptType == 1) {
						rcpOrderView.commonReceiptCheckBox.setChecked(false);

						rcpOrderView.specialReceiptCheckBox.setChecked(false);

						commitMessage.receiptType = 0;
					} else {
						rcpOrderView.commonReceiptCheckBox.setChecked(true);

						rcpOrderView.specialReceiptCheckBox.setChecked(false);

						commitMessage.receiptType = 1;
					}

					Log.i("confirmorder", "#####" + "commitMessage.receiptType=" + commitMessage.receiptType);

				}
			});

			rcpOrderView.tv_contact_service.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					// Dials the number held in the call_service string resource.
					Intent callIntent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(getString(R.string.ConfirmOrderActivity_call_service)));
					startActivity(callIntent);
				}
			});

			if (index == position) {
				rcpOrderView.et_common_receipt.requestFocus();
			}
			// On finger-up, records this row so the editor regains focus when the list rebinds it.
			rcpOrderView.et_common_receipt.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						index = position;
					}
					return false;
				}
			});

			rcpOrderView.specialReceiptCheckBox.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {

					if (commitMessage.receiptType == 2) {
						rcpOrderView.commonReceiptCheckBox.setChecked(false);

						rcpOrderView.specialReceiptCheckBox.setChecked(false);

						commitMessage.receiptType = 0;
					} else {
						rcpOrderView.commonReceiptCheckBox.setChecked(false);

						rcpOrderView.specialReceiptCheckBox.setChecked(true);

						commitMessage.receiptType = 2;
					}

					Log.i("confirmorder", "#####" + "commitMessage.receiptType=" + commitMessage.receiptType);

				}
			});

			// Once an order exists, the receipt choices are locked and the common editor's
			// visibility follows isCommonReceiptCheck.
			if (ORDER != null) {
//				是否支持填写普通发票
				if (isCommonReceiptCheck) {
					rcpOrderView.et_common_receipt.setVisibility(View.VISIBLE);

				} else {
					rcpOrderView.et_common_receipt.setVisibility(View.GONE);
				}
				rcpOrderView.commonReceiptCheckBox.setEnabled(false);
				rcpOrderView.specialReceiptCheckBox.setEnabled(false);
				rcpOrderView.receiptTitleEditText.setEnabled(false);
			} else {
				rcpOrderView.commonReceiptCheckBox.setEnabled(true);
				rcpOrderView.specialReceiptCheckBox.setEnabled(true);
				rcpOrderView.receiptTitleEditText.setEnabled(true);
			}
			// The common editor's visibility and isCommonReceiptCheck follow this box; the flag
			// feeds both the empty-title check and getDataFromView.
			rcpOrderView.commonReceiptCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean isCheck) {
					if (isCheck) {
						rcpOrderView.et_common_receipt.setVisibility(View.VISIBLE);
					} else {
						rcpOrderView.et_common_receipt.setVisibility(View.GONE);
					}

					isCommonReceiptCheck = isCheck;
				}
			});

			return convertView;
		}

		// 留言设置----------------
		private View addMessage(View convertView, int position) {

			// Builds the message row; the text comes back from commitMessage, and editing is
			// locked once ORDER exists.
			if (convertView != null && isTypeCorrect(convertView, ItemType.TYPE_MESSAGE)) {
				ItemTag tag = (ItemTag) convertView.getTag();
				msgView = tag.msgItem;
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_order_message, null);
				msgView = new MessageView();
				msgView.messageEditText = (EditText) convertView.findViewById(R.id.et_leave_message);

				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_MESSAGE;
				tag.msgItem = msgView;
				convertView.setTag(tag);

			}

			if (commitMessage.leaveMessage != null) {
				if (commitMessage.leaveMessage != "") {
					msgView.messageEditText.setText(commitMessage.leaveMessage);
				}
			}

			if (index == position) {
				msgView.messageEditText.requestFocus();
			}
			msgView.messageEditText.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_UP) {
						index = position;
					}
					return false;
				}
			});

			if (ORDER != null) {
				msgView.messageEditText.setEnabled(false);
			} else {
				msgView.messageEditText.setEnabled(true);
			}
			msgView.messageEditText.addTextChangedListener(new TextWatcher() {
				Toast mToast = null;

				public void afterTextChanged(Editable s) {
					// Past MAX_CHARACTER_COUNT, the character before the cursor is deleted and
					// long-press is turned off. For example, typing the 401st character at the end
					// deletes the range 400 to 401. At exactly the limit only the toast shows, and
					// the Toast is created once and reused.
					int nSelStart = msgView.messageEditText.getSelectionStart();
					int nSelEnd = msgView.messageEditText.getSelectionEnd();
					boolean nOverMaxLength = s.length() > MAX_CHARACTER_COUNT ? true : false;
					if (nOverMaxLength) {
						msgView.messageEditText.setLongClickable(false);
						if (mToast == null) {
							mToast = Toast.makeText(mContext, "输入字数已经是最大限制150字了",
									Toast.LENGTH_SHORT);
						}
						mToast.show();
						s.delete(nSelStart - 1, nSelEnd);
						msgView.messageEditText.setTextKeepState(s);
					} else if (s.length() == MAX_CHARACTER_COUNT) {

						msgView.messageEditText.setLongClickable(false);
						if (mToast == null) {
							mToast = Toast.makeText(mContext, "输入字数已经是最大限制150字了",
									Toast.LENGTH_SHORT);
						}
						mToast.show();
					} else {
						msgView.messageEditText.setLongClickable(true);// 未达到字数上限时允许长按复制粘贴
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every change is copied into commitMessage.leaveMessage.
					commitMessage.leaveMessage = msgView.messageEditText.getText().toString();
				}
			});
			return convertView;
		}

		/**
		 * 查看商品是否有赠品
		 */
		private Boolean haveGift(JSONObject jsonObject) {
			// True when any cart row has a parentid equal to this row's goodsid (direct purchase)
			// or id (cart); a missing key or other exception counts as no gift.
			Boolean b;
			try {
				for (int i = 0; i < cartListjJsonArray.length(); i++) {
					if (isBuy) {
						if (cartListjJsonArray.getJSONObject(i).getString("parentid")
								.equals(jsonObject.getString("goodsid"))) {
							return true;
						}
					} else {
						if (cartListjJsonArray.getJSONObject(i).getString("parentid")
								.equals(jsonObject.getString("id"))) {
							return true;
						}
					}

				}
				b = false;
			} catch (Exception e) {
				b = false;
			}
			return b;

		}

		/**
		 * 获取商品的赠品标题
		 */
		private String getGiftFromList(String parentId) {
			// Joins the titles of all cart rows under parentId, each followed by a space, e.g.
			// "Case Film "; it returns null on an exception.
			String str = "";
			try {
				for (int i = 0; i < cartListjJsonArray.length(); i++) {
					if (cartListjJsonArray.getJSONObject(i).getString("parentid").equals(parentId)) {
						str = str + cartListjJsonArray.getJSONObject(i).getString("title") + " ";

					}

				}

			} catch (Exception e) {
				str = null;
			}
			return str;

		}

		/**
		 * 判断当前控件类型是否正确且可使用
		 */
		private boolean isTypeCorrect(View convertView, int type) {
			// True only when the view carries an ItemTag of the matching type; a view without a
			// tag is never reused.
			if (convertView != null && convertView.getTag() != null) {
				ItemTag tag = (ItemTag) convertView.getTag();
				if (tag.type == type) {
					return true;
				}
			}
			return false;
		}
	}
}
