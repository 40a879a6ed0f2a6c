/*
 * Runs the SMS check step of password recovery for the phone number passed as the "username"
 * extra. When the views are set up it sends a code and starts a 60-second countdown on the resend
 * button, and each resend tap does the same. The next button trims the typed code and, if it is
 * not empty, asks the server to verify it together with the phone number. On success it opens
 * ResetPwaActivity_ with the phone number and the code, then closes itself.
 */
package com.welretra.taojibijiashenqi.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.widget.MyCountTimer;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_forgetpwd)
public class ForgetPwdActivity extends BaseActivity {
	protected static final String TAG = "ForgetPwdActivity";
	/**
	 * Filled from the intent extra of the same name and sent as the phone number in both requests.
	 */
	@Extra
	String username;
	@ViewById
	Button btn_next , btn_getcode;
	
	@ViewById
	TextView tv_phone;
	
	@ViewById
	EditText et_smscode;
	
	private MyCountTimer myCountTimer;
	
	/**
	 * Kept in a field so the verify callback forwards the exact code that was checked.
	 */
	private String smscode = null;
	
	@Click
	void btn_next(){
		loadVerifySmsCode();
	}
	
	@Click
	void btn_getcode(){
		loadGetSmsCode();
		// myCountTimer is created in onAfterView, which must run before this click can work.
		myCountTimer.start();
	}
	
	@AfterViews
	@Override
	protected void onAfterView() {
		mContext = this;
		setTopViewTitleBack(getString(R.string.forgetpwd_title));
		tv_phone.setText(username);
		// 60000 ms in total with 1000 ms ticks, driving btn_getcode with the resend string
		// resource.
		myCountTimer = new MyCountTimer(60*1000L, 1000L, btn_getcode, R.string.register_get_code_again);
		
		loadGetSmsCode();
		myCountTimer.start();
	}

	/**获取验证码请求*/
	private void loadGetSmsCode(){
		RequestParams params = new RequestParams();
		params.put("phonenumber", username);
		params.put("smstype", 2);
		HttpHelper.loadHttpData("/SmsServer/SMS/SendSmsCode", params, new BaseResponseHandler() {
			@Override
			public void onSuccess(int code, String responseString) {
				Log.i(TAG, "responseString = "+responseString);
				if(handleHttpResult(responseString, false, true)){
				}
			}

			@Override
			public void onFailure(int code, String responseString) {
				super.onFailure(code, responseString);
				Log.i(TAG, "responseString = "+responseString);
				HttpHelper.httpFailure(mContext, code, responseString);
			}
		});
	}
	
	
	/**验证验证码请求*/
	private void loadVerifySmsCode(){
		smscode = et_smscode.getText().toString().trim();
		// Empty input only shows a toast; no request is sent.
		if(TextUtils.isEmpty(smscode)){
			showToast(R.string.register_code_null);
		}else{
			RequestParams params = new RequestParams();
			params.put("signcode", smscode);
			params.put("phonenumber", username);
			HttpHelper.loadHttpData("/SmsServer/SMS/VerifySignCode", params, new BaseResponseHandler() {
				@Override
				public void onSuccess(int code, String responseString) {
					Log.i(TAG, "responseString = "+responseString);
					if(handleHttpResult(responseString, false, true)){
						Intent intent = new Intent(mContext, ResetPwaActivity_.class);
						intent.putExtra("username", username);
						intent.putExtra("smscode", smscode);
						startActivity(intent);
						// Finishing removes this screen from the back stack, so going back from
						// the reset screen skips it.
						finish();
					}
				}

				@Override
				public void onFailure(int code, String responseString) {
					super.onFailure(code, responseString);
					Log.i(TAG, "responseString = "+responseString);
					HttpHelper.httpFailure(mContext, code, responseString);
				}
			});
		}
	}
	
}
