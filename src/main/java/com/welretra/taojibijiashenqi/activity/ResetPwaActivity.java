/*
 * Sets a new password for a phone number already checked by an SMS code, taking both as intent
 * extras. Clicking the button validates the two password fields and only then posts phone, code
 * and new password to the reset service. On an accepted response it shows the server message and
 * calls logout2Main on the application.
 */
package com.welretra.taojibijiashenqi.activity;

import android.text.TextUtils;
import android.util.Log;
import android.widget.EditText;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * 
 * 重置密码
 */
@EActivity(R.layout.activity_resetpwd)
public class ResetPwaActivity extends BaseActivity {
	
	protected static final String TAG = "ResetPwaActivity";
	@App
	MyApplication application;
	@ViewById
	EditText et_resetpwd_pwd;
	@ViewById
	EditText et_resetpwd_pwd2;
	/**
	 * Both extras are injected from the starting intent and sent unchanged as phonenumber and
	 * RndCode.
	 */
	@Extra
	String smscode;
	@Extra
	String username;
	
	/**
	 * 点击重置
	 */
	@Click
	void btn_resetpwd(){//重置传递参数 （手机号、验证码、新密码）
		// All validation lives in loadRestPwd, so the click always goes through it.
		loadRestPwd();
	}

	@AfterViews
	@Override
	protected void onAfterView() {
		mContext = this;
		
		setTopViewTitleBack(getString(R.string.resetpwd_pwd_title));
	}
	
	/**
	 * /StoreServer/StoreSet/ResetPassword
	 */
	private void loadRestPwd() {
		//验证信息
		String password = et_resetpwd_pwd.getText().toString().trim();
		String password2 = et_resetpwd_pwd2.getText().toString().trim();
		
		
		// Checks run in order empty, shorter than 5, unequal; for example "abcd"/"abcd" stops at
		// the length check, while "abcde"/"abcdf" passes it and stops at the mismatch.
		if(TextUtils.isEmpty(password) || TextUtils.isEmpty(password2)){//密码为空
			showToast(R.string.resetpwd_pwd_null);
		}else if(password.length() <5 || password2.length() <5){//密码长度少于5位
			showToast(R.string.resetpwd_pwd);
		}else if(!password.equals(password2)){//两次密码不一致
			showToast(R.string.resetpwd_pwd_same_null);
		}else{
			//网络获取
			LoadingDialog.showProgressDialog(mContext);
			// Only one password is sent because the two fields are already known to be equal.
			RequestParams params = new RequestParams();
			params.put("phonenumber", username);
			params.put("RndCode", smscode);
			params.put("newPassword", password);
			HttpHelper.loadHttpData("/StoreServer/StoreSet/ResetPassword", params, new BaseResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, String responseString) {
					LoadingDialog.dismissProgressDialog();
					Log.i(TAG, "responseString = " + responseString);
					// Only an accepted body shows the message and leaves the screen; onFailure
					// just dismisses the dialog and reports.
					if(handleHttpResult(responseString,false,true)){
						showServerMessage(responseString);
						//返回到登录界面
						application.logout2Main();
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
	}
}
