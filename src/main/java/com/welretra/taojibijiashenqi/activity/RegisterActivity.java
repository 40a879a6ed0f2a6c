/*
 * Registers a store account in three network steps: request an SMS code for the phone number,
 * submit phone, password and code, then log in with the same phone and password. A successful code
 * request starts a countdown on the get-code text view. A successful registration calls loadLogin
 * directly, so the login always follows the register callback and never runs alone. Login saves
 * the credentials, shop data, store id and token, sets the application's login flag, then opens
 * the main activity.
 */
package com.welretra.taojibijiashenqi.activity;

import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.http.HttpConfigs;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.widget.MyCountTimer;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 注册
 * 
 *
 */
@EActivity(R.layout.activity_register)
public class RegisterActivity extends BaseActivity {
	/**
	 * Log tag shared by all three request callbacks.
	 */
	protected static final String TAG = "RegisterActivity";
	@App
	MyApplication application;
	@ViewById
	TextView tv_register_get_code;
	@ViewById
	EditText et_register_phone;
	@ViewById
	EditText et_register_password;
	@ViewById
	EditText et_register_code;
	/**
	 * Built in onAfterView with 60000 ms total and 1000 ms ticks, bound to tv_register_get_code;
	 * the SMS success callback starts it, so onAfterView must run before any code request.
	 */
	private MyCountTimer myCountTimer;
	
	/**
	 * 发送短信验证码
	 */
	@Click
	void tv_register_get_code(){
		//判断手机号是否为空
		String username = et_register_phone.getText().toString().trim();
		
		// The phone text is trimmed first, so input of only spaces counts as empty and shows the
		// toast without sending a request.
		if(TextUtils.isEmpty(username)){
			showToast(R.string.register_phone_null);
		}else{
			//发送短信验证码
			loadGetSmsCode(username);
		}
	}

	@AfterViews
	@Override
	protected void onAfterView() {
		// The HTTP callbacks and LoadingDialog use mContext, so it is set before any click handler
		// can fire.
		mContext = this;
		
		setTopViewTitleBack(getString(R.string.register_title));
		
		//注册倒计时
		myCountTimer = new MyCountTimer(60000, 1000, tv_register_get_code,R.string.register_get_code_again);
	}
	
	/**
	 * 发送短信
	 */
	private void loadGetSmsCode(String username) {
		RequestParams params = new RequestParams();
		params.put("phonenumber", username);
		params.put("smstype", 1);
		HttpHelper.loadHttpData("/SmsServer/SMS/SendSmsCode", params, new BaseResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, String responseString) {
				Log.i(TAG, "responseString = " + responseString);
				// The countdown starts only when handleHttpResult accepts the response; a rejected
				// body or an onFailure call leaves it stopped.
				if(handleHttpResult(responseString,false,true)){
					//开启倒计时
					myCountTimer.start();
				}
			}
			
			@Override
			public void onFailure(int statusCode, String responseString) {
				super.onFailure(statusCode, responseString);
				Log.i(TAG, "responseString = " + responseString);
				HttpHelper.httpFailure(mContext,statusCode,responseString);
			}
		});
	}

	/**
	 * 点击注册
	 */
	@Click
	void btn_register_open_shop(){
		//验证信息
		String username = et_register_phone.getText().toString().trim();
		String password = et_register_password.getText().toString().trim();
		String code = et_register_code.getText().toString().trim();
		
		// Fields are checked in order phone, password, code; only the first empty one shows a
		// toast, and the request is sent only when all three are non-empty.
		if(TextUtils.isEmpty(username)){//手机号码
			showToast(R.string.register_phone_null);
		}else if(TextUtils.isEmpty(password)){//密码
			showToast(R.string.register_password_null);
		}else if(TextUtils.isEmpty(code)){//验证码
			showToast(R.string.register_code_null);
		}else{
			loadRegisterData(username,password,code);
		}
	}

	
	/**
	 * 注册
	 */
	private void loadRegisterData(final String username,final String password,String code) {
		RequestParams params = new RequestParams();
		params.put("phonenumber", username);
		// The form has one password field, so the same trimmed value fills both newPassword and
		// repeatNewPassword.
		params.put("newPassword", password);
		params.put("repeatNewPassword", password);
		params.put("smscode", code);
		
		// Both callbacks dismiss this dialog, so it closes on success and on failure.
		LoadingDialog.showProgressDialog(mContext);
		HttpHelper.loadHttpData("/StoreServer/Store/RegisterStore", params, new BaseResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, String responseString) {
				Log.i(TAG, "responseString = " + responseString);
				LoadingDialog.dismissProgressDialog();
				// Only an accepted registration shows the server message and starts login with the
				// final username and password captured from this call.
				if(handleHttpResult(responseString,false,true)){
					showServerMessage(responseString);
					//注册成功后自动登录
					loadLogin(username,password);
				}
			}
			
			@Override
			public void onFailure(int statusCode, String responseString) {
				super.onFailure(statusCode, responseString);
				Log.i(TAG, "responseString = " + responseString);
				LoadingDialog.dismissProgressDialog();
				HttpHelper.httpFailure(mContext,statusCode,responseString);
			}
		});
	}
	
	/**
	 * 登录
	 */
	private void loadLogin(final String username,final String password) {
		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("password", password);
		
		LoadingDialog.showProgressDialog(mContext);
		HttpHelper.loadHttpData("/StoreServer/Store/VerifyAccount", params, new BaseResponseHandler() {
			
			@Override
			public void onSuccess(int statusCode, String responseString) {
				//响应中含有token，不写入日志
				Log.i(TAG, "login response received");
				LoadingDialog.dismissProgressDialog();
				// storeMasterId and token are read from the HttpHelper.getData payload; a missing
				// key throws JSONException into the catch below.
				if(handleHttpResult(responseString,true,true)){
					try {
						// username, password and shopInfo are written before the JSON parse, so
						// they stay stored even when storeid or token parsing fails.
						SharedPreferencesUtil.getInstance(mContext).putStringValue("username", username);
						SharedPreferencesUtil.getInstance(mContext).putStringValue("password", password);
						SharedPreferencesUtil.getInstance(mContext).putStringValue("shopInfo", HttpHelper.getData(responseString));
						//获取登陆用户信息
						JSONObject jo=new JSONObject(HttpHelper.getData(responseString));
						SharedPreferencesUtil.getInstance(mContext).putStringValue("storeid", jo.getString("storeMasterId"));
						String token = jo.getString("token");
						//添加token值
						HttpConfigs.setToken(mContext, token);
						
						// The login flag becomes true only after storeid and token are both
						// stored.
						application.setLogin(mContext,true);
					} catch (JSONException e) {
						e.printStackTrace();
						// A parse failure clears the login flag, but execution still reaches
						// turnToActivity below.
						application.setLogin(mContext,false);
					}
					
					// Runs whether or not parsing succeeded, as long as handleHttpResult accepted
					// the response.
					turnToActivity(MainActivity_.class,true);
					application.finishNoMainActivity();
				}
			}
			
			@Override
			public void onFailure(int statusCode, String responseString) {
				super.onFailure(statusCode, responseString);
				LoadingDialog.dismissProgressDialog();
				Log.i(TAG, "onFailure responseString = " + responseString);
				HttpHelper.httpFailure(mContext,statusCode,responseString);
				// A failed login request leaves the login flag false, even though registration has
				// already been accepted.
				application.setLogin(mContext,false);
			}
		});
	}
}
