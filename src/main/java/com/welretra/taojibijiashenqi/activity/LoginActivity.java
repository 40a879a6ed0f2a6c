/*
 * Login screen that checks credentials with the store account service and records the session.
 * onResume refills both fields from saved preferences each time the screen comes back. A
 * successful login saves the username, password, the returned data, its storeMasterId and token,
 * marks the application logged in and moves to MainActivity_. The forgot-password and register
 * links open their own screens.
 */
package com.welretra.taojibijiashenqi.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.http.HttpConfigs;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseActivity{
	protected static final String TAG = "LoginActivity";
	
	@App
	MyApplication application;
	@ViewById
	EditText et_login_username,et_login_pwd;
	
	/**
	 * Hold the last values read from preferences or from the fields; loadLogin and the
	 * forgot-password link overwrite them from the inputs.
	 */
	String username, password;
	
	@AfterViews
	@Override
	protected void onAfterView() {
		mContext = this;
		setTopViewTitle(getString(R.string.login_title));
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so text typed before leaving is replaced by the saved values when
		// they exist.
		username = SharedPreferencesUtil.getInstance(mContext).getStringValue("username", null);
		password = SharedPreferencesUtil.getInstance(mContext).getStringValue("password", null);
		if(!TextUtils.isEmpty(username)){
			et_login_username.setText(username);
		}
		if(!TextUtils.isEmpty(password)){
			et_login_pwd.setText(password);
		}
	}
	
	@Click
	void tv_login_register(){
		turnToActivity(RegisterActivity_.class, false);
	}
	
	@Click
	void tv_login_forget_pwd(){
		username = et_login_username.getText().toString().trim();
		// Only a number accepted by ZteUtil.isPhoneValid is passed on, and it becomes the recovery
		// phone.
		if(!ZteUtil.isPhoneValid(username)){
			showToast(R.string.login_forget_pwd_null);
		}else{
			Intent intent = new Intent(mContext, ForgetPwdActivity_.class);
			intent.putExtra("username", username);
			startActivity(intent);
		}
	}
	
	@Click
	void btn_login(){
		loadLogin();
	}
	
	private void loadLogin(){
		username = et_login_username.getText().toString().trim();
		password = et_login_pwd.getText().toString().trim();
		// The username is checked before the password, so at most one toast shows.
		if(TextUtils.isEmpty(username)){
			showToast(R.string.login_username_null);
		}else if(TextUtils.isEmpty(password)){
			showToast(R.string.login_pwd_null);
		}else{
			RequestParams params = new RequestParams();
			
			params.put("username", username);
			params.put("password", password);
			// Dismissed again in both onSuccess and onFailure.
			LoadingDialog.showProgressDialog(mContext);
			HttpHelper.loadHttpData("/StoreServer/Store/VerifyAccount", params, new BaseResponseHandler() {
				@Override
				public void onSuccess(int code, String responseString) {
					// the response carries the session token, so only the code is logged
					Log.i(TAG, "onSuccess code = "+code);
					LoadingDialog.dismissProgressDialog();
					if(handleHttpResult(responseString, true, true)){
						try {
							SharedPreferencesUtil.getInstance(mContext).putStringValue("username", username);
							SharedPreferencesUtil.getInstance(mContext).putStringValue("password", password);
							// The whole data payload is saved as shopInfo before it is parsed, so
							// it is kept even if the fields below are missing.
							SharedPreferencesUtil.getInstance(mContext).putStringValue("shopInfo", HttpHelper.getData(responseString));
							JSONObject jo = new JSONObject(HttpHelper.getData(responseString));
							// A missing "storeMasterId" or "token" throws JSONException, which
							// marks the session logged out, yet the code below still moves to
							// MainActivity_.
							SharedPreferencesUtil.getInstance(mContext).putStringValue("storeid", jo.getString("storeMasterId"));
							HttpConfigs.setToken(mContext, jo.getString("token"));
							application.setLogin(mContext,true);
						} catch (JSONException e) {
							e.printStackTrace();
							application.setLogin(mContext,false);
						}
						turnToActivity(MainActivity_.class, true);
					}
				}

				@Override
				public void onFailure(int code, String responseString) {
					super.onFailure(code, responseString);
					LoadingDialog.dismissProgressDialog();
					Log.i(TAG, "onFailure responseString = "+responseString);
					HttpHelper.httpFailure(mContext, code, responseString);
					// Network and server failures also clear the logged-in flag.
					application.setLogin(mContext,false);
				}
			});
		}
		
	}
	
	
}
