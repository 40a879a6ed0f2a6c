/*
 * Collects a phone number, an ID card number and an SMS code in a dialog, asks the server to send
 * a code and then to check the contract status, and on success opens the order-confirmation screen
 * with the product data. Clicks route through onClick: the get-code button checks the phone,
 * starts a PublicAsyncTask with request code 111 and starts a one-second countdown on the button.
 * The confirm button runs verifyInput and then starts a task with code 112. Both tasks report back
 * to ContractPhoneHandler, which closes the loading dialog and clears the task field so another
 * request can start. On result code "1000" it calls sendtoBuy, which builds the cart JSON array
 * with the main product first and any gifts after it.
 */
package com.welretra.taojibijiashenqi.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.ConfirmOrderActivity_;
import com.welretra.taojibijiashenqi.activity.WebActivity_;
import com.welretra.taojibijiashenqi.util.PublicAsyncTask;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信验证-dialog 合约机
 *
 */
public class ContractVerifyDialog extends Dialog implements View.OnClickListener {

	private ImageButton mCloseBtn;
	private EditText mPhoneView;
	private EditText mIDCardsNumView;
	private EditText mVerifyCodeView;
	private Button mGetVerifyCode;
	private Button mConfrimBtn;
	private CheckBox mAggrementView;
	private ScrollView mScrollView;
	private TextView mReadAggrementView;

	private View mDialogView;

	/**
	 * Values read from the inputs by verifyInput; mIDCardsNum and mPhone are later handed to the
	 * order screen by sendtoBuy.
	 */
	private String mIDCardsNum;
	private String mPhone;
	private String mVerifyCode;
	private String mStoreid;
	private boolean mAggrement;
	/**
	 * Passed through unchanged to the order screen as the isNeedVerifyCode extra.
	 */
	private boolean isNeedVerifyCode;
	/**
	 * Quantity written as goodsnum on the main product and on every gift entry.
	 */
	private int num;
	private Context mContext;
	/**
	 * Product JSON; sendtoBuy needs Id, Image_300_300, ProductName, SellPrice and a Gifts array in
	 * it to complete.
	 */
	private JSONObject jsonTotolObject;
	/**
	 * Selected specification, or null when the product has none; null makes skuid "0" in the
	 * status request and in the cart.
	 */
	private JSONObject jsonSkuObject;

	/** 验证-短信 有效时间 */
	private int time = 120;
	/**
	 * One Timer thread drives every countdown; each startCountDown schedules a new TimerTask on
	 * it.
	 */
	private Timer timer = new Timer();
	/**
	 * Current countdown task, cancelled from inside its own tick once time reaches zero.
	 */
	private TimerTask task;
	/**
	 * Receives the results of both network tasks and runs the delayed scroll runnables, on the
	 * thread that created the dialog.
	 */
	private ContractPhoneHandler handler = new ContractPhoneHandler();

	private LinearLayout ll_argeement;

	/**
	 * Non-null while a request is in flight; the methods that start requests skip when the field
	 * is set, so repeated taps send no duplicates until the handler or stopAllTask clears it.
	 */
	private PublicAsyncTask sendSMSCodeContractTask;
	private PublicAsyncTask checkContractStatusTask;

	@SuppressLint("InflateParams")
	public ContractVerifyDialog(Context context, int theme, JSONObject jsonTotolObject,
			JSONObject jsonSkuObject, int num, String mStoreid, boolean isNeedVerifyCode) {
		super(context, theme);
		mDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_contract_verify, null);
		setContentView(mDialogView);
		// The context is cast to Activity here and again in the countdown, so the dialog must be
		// built from an Activity; resize mode keeps the form reachable while the keyboard is up.
		mContext = context;
		((Activity) mContext).getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.jsonTotolObject = jsonTotolObject;
		this.jsonSkuObject = jsonSkuObject;
		this.num = num;
		this.mStoreid = mStoreid;
		this.isNeedVerifyCode = isNeedVerifyCode;

		// initView must run first, because initEvent sets listeners on the views it looks up.
		initView();
		initEvent();

		System.out.println("jsonTotal=" + jsonTotolObject + "; jsonSku=" + jsonSkuObject);
	}

	private void initView(){
		ll_argeement = (LinearLayout)mDialogView.findViewById(R.id.ll_argeement);
		ll_argeement.setOnClickListener(this);

		mGetVerifyCode = (Button) mDialogView.findViewById(R.id.btn_agreement_getverifycode);
		mCloseBtn = (ImageButton) mDialogView.findViewById(R.id.ib_close);
		mReadAggrementView = (TextView) mDialogView.findViewById(R.id.aggrement_detail);
		mAggrementView = (CheckBox) mDialogView.findViewById(R.id.cb_detail);

		mIDCardsNumView = (EditText) mDialogView.findViewById(R.id.et_aggrement_IDCard);
		mIDCardsNumView.setOnClickListener(this);
		// Each input gets its own listener instance, since the listener stores the hint of the one
		// field it serves.
		mIDCardsNumView.setOnFocusChangeListener(new MyfocusChangedListener());
		mPhoneView = (EditText) mDialogView.findViewById(R.id.et_aggrement_phone);
		mPhoneView.setOnClickListener(this);
		mPhoneView.setOnFocusChangeListener(new MyfocusChangedListener());
		mVerifyCodeView = (EditText) mDialogView.findViewById(R.id.et_aggrement_code);
		mVerifyCodeView.setOnClickListener(this);
		mVerifyCodeView.setOnFocusChangeListener(new MyfocusChangedListener());
		mConfrimBtn = (Button) mDialogView.findViewById(R.id.btn_confirm);

		// Looked up through the dialog rather than mDialogView; it resolves because mDialogView is
		// the dialog's content view.
		mScrollView = (ScrollView) findViewById(R.id.myscroll);
	}

	private void initEvent(){
		mCloseBtn.setOnClickListener(this);
		mReadAggrementView.setOnClickListener(this);
		mConfrimBtn.setOnClickListener(this);
		mGetVerifyCode.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.ib_close:
			dismiss();
			break;
			// Tapping anywhere on the agreement row toggles the checkbox.
			case R.id.ll_argeement:
				if(mAggrementView.isChecked()){
					mAggrementView.setChecked(false);
				}else{
					mAggrementView.setChecked(true);
				}
				break;
			case R.id.aggrement_detail:
				Intent intentPreview = new Intent(mContext, WebActivity_.class);
				intentPreview.putExtra("url", "http://h5.shop.example/html/contractProtocol_hphyyt.html");
				mContext.startActivity(intentPreview);
			break;
			case R.id.et_aggrement_IDCard:
			case R.id.et_aggrement_phone:
			case R.id.et_aggrement_code:
				// Waits 100 ms after the tap, then scrolls the form to its bottom so the lower
				// fields and buttons are shown.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
					}
				}, 100);
			break;
			case R.id.btn_agreement_getverifycode:
				mPhone = mPhoneView.getText().toString();
				// The phone is checked before any request; an empty or invalid number stops here
				// with a toast and no countdown starts.
				if (TextUtils.isEmpty(mPhone) || !ZteUtil.isPhoneValid(mPhone)) {
					Toast.makeText(mContext, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
					return;
				}
				getVeriyCodeTask();
				startCountDown();
			break;
			case R.id.btn_confirm:
				if (verifyInput()) {
					validateTask();
				}
				break;
			default:
				break;
		}
	}

	/**累计确认短信验证码获取合约资质合法性*/
	private void validateTask() {
		// Without a specification skuid stays "0"; if reading an Id fails, the exception is
		// printed and the values set so far are sent.
		String productid = "";
		String skuid = "0";
		try {
			productid = jsonTotolObject.getString("Id");

			if (jsonSkuObject == null) {
				skuid = "0";
			} else {
				skuid = jsonSkuObject.getString("Id");
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		String phonenum = mPhoneView.getText().toString().trim();
		String verifycode = mVerifyCodeView.getText().toString().trim();

		// Shows the loading dialog only if it is not already up; the handler dismisses it on any
		// reply.
		if (!LoadingDialog.isShowing()) {
			LoadingDialog.showProgressDialog(mContext, handler);
		}

		if (checkContractStatusTask == null) {
			RequestParams params = new RequestParams();
			params.put("telphone", phonenum);
			params.put("veriCode", verifycode);
			params.put("checkCode","0");
			params.put("productID",productid);
			params.put("SkuID",skuid);
			params.put("passMode", "1");
			// Request code 112 makes the reply arrive as msg.what 112 in ContractPhoneHandler.
			checkContractStatusTask = new PublicAsyncTask(mContext, handler,
					"/VeriCodeServer/VeriCode/CheckContractStatus", 112, params);
			checkContractStatusTask.execute();
		}

	}

	/**获取验证码事件*/
	private void getVeriyCodeTask() {
		String phonenum = mPhoneView.getText().toString();
		if (sendSMSCodeContractTask == null) {
			LoadingDialog.showProgressDialog(mContext, handler);
			RequestParams params = new RequestParams();
			params.put("telphone", phonenum);
			params.put("passMode", "0");
			params.put("smstype", "4");
			// The reply arrives as msg.what 111, and the handler shows the reply's Message field
			// as a toast.
			sendSMSCodeContractTask = new PublicAsyncTask(mContext, handler,
					"/VeriCodeServer/VeriCode/SendSMSCode", 111, params);
			sendSMSCodeContractTask.execute();
		}
	}

	/**开启获取验证码按钮的倒计时
	 * */
	private void startCountDown() {
		mGetVerifyCode.setEnabled(false);
		// The TimerTask fires on the Timer thread, so every button update is posted to the UI
		// thread through the Activity.
		task = new TimerTask() {
			@Override
			public void run() {
				((Activity) mContext).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Example: time starts at 60, so the label shows 60, 59 … 1 over about a
						// minute; on the tick where time is 0 the button is enabled again, its
						// text restored and the task cancelled.
						if (time <= 0) {
							mGetVerifyCode.setEnabled(true);
							mGetVerifyCode.setText("获取验证码");
							task.cancel();
						}else {
							mGetVerifyCode.setText(time + "");
						}
						time--;
					}
				});
			}
		};
		// Reset on each start, so every countdown begins at 60; the field's initial 120 is
		// overwritten here.
		time = 60;
		// First tick runs at once, then one every 1000 ms.
		timer.schedule(task, 0, 1000);
	}

	/**校验协议勾选、手机号和验证码*/
	private boolean verifyInput() {
		mIDCardsNum = mIDCardsNumView.getText().toString().trim();
		mPhone = mPhoneView.getText().toString().trim();
		mVerifyCode = mVerifyCodeView.getText().toString().trim();
		mAggrement = mAggrementView.isChecked();
		// Checks run in the order agreement, phone, code, and the first failure shows its toast;
		// the ID card text is read but not checked here.
		if (!mAggrement) {
			Toast.makeText(mContext, "未同意电子协议", Toast.LENGTH_SHORT).show();
			return false;
		}
		
		if (TextUtils.isEmpty(mPhone) || !ZteUtil.isPhoneValid(mPhone)) {
			Toast.makeText(mContext, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (TextUtils.isEmpty(mVerifyCode)) {
			Toast.makeText(mContext, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/** 跳转购机页面 */
	protected void sendtoBuy() {
		Log.e("jsonSkuObject", "jsonSkuObject：    "+jsonSkuObject);
		Log.e("jsonSkuObject", "jsonTotolObject：    "+jsonTotolObject);
		Intent buyIntent = new Intent();
		buyIntent.setClass(mContext, ConfirmOrderActivity_.class);
		// A JSON error, such as a key missing from jsonTotolObject, is caught and ignored, so no
		// order screen opens and the dialog stays up.
		try {
			JSONArray jsonToBuy = new JSONArray();

			JSONObject mainProduct = new JSONObject();
			mainProduct.put("img_url",
					jsonTotolObject.getString("Image_300_300"));
			mainProduct.put("type", "1");
			mainProduct.put("title",
					jsonTotolObject.getString("ProductName"));
			// 如果有规格，则有skuId
			if (jsonSkuObject != null) {
				mainProduct.put("skuid", jsonSkuObject.get("Id"));
				mainProduct.put("unit_basetitle",
						jsonSkuObject.get("Unit_Basetitle"));
				mainProduct.put("color_basetitle",
						jsonSkuObject.get("Color_Basetitle"));
				mainProduct.put("color_id",
						jsonSkuObject.get("Color_Id"));
				mainProduct.put("unit_id",
						jsonSkuObject.get("Unit_Id"));
				mainProduct.put("package_id",
						jsonSkuObject.get("Package_Id"));
				mainProduct.put("package_basetitle",
						jsonSkuObject.get("Package_Basetitle"));
				mainProduct.put("color_title",
						jsonSkuObject.get("Color_Title"));
				mainProduct.put("unit_title",
						jsonSkuObject.get("Unit_Title"));
				mainProduct.put("package_title",
						jsonSkuObject.get("Package_Title"));
				mainProduct.put("currentPrice",
						jsonSkuObject.get("Price"));
			} else {
				// Without a specification, ids are "0", titles are empty and the price comes from
				// the product's SellPrice instead of the spec's Price.
				mainProduct.put("skuid", "0");
				mainProduct.put("color_title", "");
				mainProduct.put("unit_title", "");
				mainProduct.put("package_title", "");
				mainProduct.put("unit_basetitle", "");
				mainProduct.put("color_basetitle", "");
				mainProduct.put("color_id", "0");
				mainProduct.put("unit_id", "0");
				mainProduct.put("package_id", "0");
				mainProduct.put("package_basetitle", "");

				mainProduct.put("currentPrice",
						jsonTotolObject.getString("SellPrice"));
			}
			// Both branches add the same main-product entry first; only the branch with a
			// non-empty Gifts array then appends one entry per gift.
			if (jsonTotolObject.getJSONArray("Gifts").length() == 0) {
				mainProduct.put("goodsid",
						jsonTotolObject.getString("Id"));
				mainProduct.put("parentid", "0");
				mainProduct.put("storeid", mStoreid);
				mainProduct.put("goodsnum", num);
				jsonToBuy.put(mainProduct);
			} else {
				mainProduct.put("goodsid",
						jsonTotolObject.getString("Id"));
				mainProduct.put("parentid", "0");
				mainProduct.put("storeid", mStoreid);
				mainProduct.put("goodsnum", num);
				jsonToBuy.put(mainProduct);
				putGiftProduct(jsonToBuy, num);
			}
			// The order screen gets the cart as a JSON string under "data", plus the phone and ID
			// card captured by verifyInput.
			buyIntent.putExtra("data", jsonToBuy.toString());
			buyIntent.putExtra("isNeedVerifyCode", isNeedVerifyCode);
			buyIntent.putExtra("isBuy", true);
			buyIntent.putExtra("IDcard", mIDCardsNum);
			buyIntent.putExtra("phonenum", mPhone);

			mContext.startActivity(buyIntent);
			// The dialog closes only after the order screen has been started.
			dismiss();
		} catch (Exception e) {
		}

	}
	/**保存相关赠品数组*/
	private void putGiftProduct(JSONArray jsonToBuy, int num) {
		try {
			JSONArray giftsArray = jsonTotolObject
					.getJSONArray("Gifts");
			// Each gift becomes a type "2" entry linked to the main product through parentid, with
			// empty spec fields and the same quantity num as the main product.
			for (int i = 0; i < giftsArray.length(); i++) {
				JSONObject gift = new JSONObject();
				gift.put(
						"img_url",
						giftsArray.getJSONObject(i).getString(
								"ImageUrl"));
				gift.put("type", "2");
				gift.put(
						"title",
						giftsArray.getJSONObject(i).getString(
								"ProductName"));
				gift.put("skuid", "0");
				gift.put("color_title", "");
				gift.put("unit_title", "");
				gift.put("package_title", "");

				gift.put("color_basetitle", "");
				gift.put("unit_basetitle", "");
				gift.put("package_basetitle", "");
				gift.put("color_id", "");
				gift.put("unit_id", "");
				gift.put("package_id", "");

				gift.put("currentPrice",
						giftsArray.getJSONObject(i).get("SellPrice"));
				gift.put("goodsid", giftsArray.getJSONObject(i).get("Id"));
				gift.put("parentid", jsonTotolObject.getString("Id"));
				gift.put("storeid", mStoreid);
				gift.put("goodsnum", num);
				jsonToBuy.put(gift);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**输入框焦点变化时切换提示文字
	 **/
	class MyfocusChangedListener implements View.OnFocusChangeListener {

		/**
		 * Last non-empty hint seen; it is kept while the field's hint is cleared during focus.
		 */
		private String hint;

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			EditText et = (EditText) v;
			String temphint = (String) et.getHint();
			// Only a non-empty hint is saved, so the empty hint set on focus does not overwrite
			// it. Example: a field with a hint gains focus, so the hint is saved and cleared; on
			// losing focus the hint reads "", so the saved one is kept and put back.
			if (!temphint.equals("")) {
				this.hint = temphint;
			}

			if (!hasFocus) {
				((TextView) v).setHint(hint);
			} else {
				((TextView) v).setHint("");
			}
		}

	}

	/**取消所有网络连接*/
	public void stopAllTask() {
		// Cancels and clears both tasks so new requests can start; the handler calls it on a
		// network failure or a reply it cannot parse.
		if (checkContractStatusTask != null) {
			checkContractStatusTask.cancel();
			checkContractStatusTask = null;
		}

		if (sendSMSCodeContractTask != null){
			sendSMSCodeContractTask.cancel();
			sendSMSCodeContractTask = null;
		}
	}

	/** The dialog is not shown again once dismissed, so the countdown's thread ends with it. */
	@Override
	protected void onStop() {
		super.onStop();
		timer.cancel();
	}

	/** 业务处理 */
	class ContractPhoneHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// Every message closes the loading dialog first, whatever its code.
			LoadingDialog.dismissProgressDialog();
			try {
				switch (msg.what) {

					case 111://获取验证码
						// Clearing the field lets the next get-code tap send a new request.
						sendSMSCodeContractTask.cancel();
						sendSMSCodeContractTask = null;
						JSONObject jsonMessageObject = new JSONObject(msg.obj
								.toString());
						Toast.makeText(mContext, jsonMessageObject.getString("Message"), Toast.LENGTH_SHORT).show();
						break;

					case 112://累计确认短信验证码获取合约资质合法性
						checkContractStatusTask.cancel();
						checkContractStatusTask = null;
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						// Only ResultCode "1000" goes on to sendtoBuy; any other code shows the
						// server's Message.
						if (jsonObject.getString("ResultCode").equals("1000")) {
							sendtoBuy();
						}else {
							Toast.makeText(mContext,
									jsonObject.getString("Message"), Toast.LENGTH_SHORT)
									.show();
						}
						break;

					case 0:// 网络请求异常
						// Message code 0 stops both tasks and shows the timeout text.
						stopAllTask();
						Toast.makeText(mContext,
								mContext.getString(R.string.common_network_timeout),
								Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}

			} catch (JSONException e) {
				// A reply that is not valid JSON or lacks a key is treated like a network failure.
				e.printStackTrace();
				Toast.makeText(mContext,
						mContext.getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
				stopAllTask();
			}
		}

		private boolean isTransact(JSONObject jsonObject) throws JSONException {
			// Returns true only when the Data field equals 0.
			int flag = jsonObject.getInt("Data");
			return flag == 0 ? true : false;
		}

	}

	/**校验身份证号码合法性
	 */
	public static boolean checkIDCardsNum(String mIDCardNum){
		// Matches the whole string: 17 digits followed by a digit or an uppercase X, or exactly 15
		// digits. Example: 15 digits match, 16 digits fail, and a trailing lowercase x fails.
		Pattern pattern = Pattern.compile("([0-9]{17}([0-9]|X))|([0-9]{15})");//身份证号正则表达式

		Matcher flg = pattern.matcher(mIDCardNum);
		return flg.matches();
	}
}
