/*
 * Checks the three password fields, posts the old and new password to the change-password endpoint
 * and calls logout2Main on success. loadModifyPwd runs the checks in order and returns with a
 * toast at the first failure, so it sends the request only once all checks pass. Either response
 * callback closes the progress dialog opened before the request.
 */
package com.welretra.taojibijiashenqi.activity.myinfo;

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
import org.androidannotations.annotations.ViewById;

/**
 * 修改密码Activity
 * 
 */
@EActivity(R.layout.activity_modifypwd)
public class ModifyPwdActivity extends BaseActivity {
	
	protected static final String TAG = "ModifyPwdActivity";

	@App
	MyApplication application;
	
	@ViewById 
	EditText et_modifypwd_oldpwd;
	@ViewById 
	EditText et_modifypwd_newpwd1;
	@ViewById 
	EditText et_modifypwd_newpwd2;

	@Click
	void btn_modifypwd() {
		loadModifyPwd();
	}

	@Override
	@AfterViews
	protected void onAfterView() {
		mContext = this;
		setTopViewTitleBack(getString(R.string.myinfo_modify_pwd));
	}
	
	private void loadModifyPwd() {
		String oldPwd = et_modifypwd_oldpwd.getText().toString().trim();
		String newpwd1 = et_modifypwd_newpwd1.getText().toString().trim();
		String newpwd2 = et_modifypwd_newpwd2.getText().toString().trim();
		
		// All fields are trimmed first, so input made only of spaces counts as empty.
		if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newpwd1)
				|| TextUtils.isEmpty(newpwd2)) {
			showToast(R.string.modifypwd_oldpwd_hint);
			return;
		}
		// Lengths are checked after trimming: "12345" has five characters and is rejected even
		// when both new fields match.
		if (newpwd1.length() < 6 || newpwd2.length() < 6) {
			showToast(R.string.modifypwd_length_less);
			return;
		}
		if (!newpwd1.equals(newpwd2)) {
			showToast(R.string.modifypwd_newpwd_same_null);
			return;
		}
		LoadingDialog.showProgressDialog(mContext);
		
		RequestParams params = new RequestParams(); // 提交的参数
		params.put("oldPwd", oldPwd);
		// Only newpwd1 is sent because the equality check above has already matched it with
		// newpwd2.
		params.put("newPwd", newpwd1);

		HttpHelper.loadHttpData("/StoreServer/StoreSet/ChangePassword", params,
				new BaseResponseHandler(){
			
					@Override
					public void onSuccess(int statusCode, String responseString) {
						Log.i(TAG, "responseString = " + responseString);
						LoadingDialog.dismissProgressDialog();
						// The server message is shown and logout2Main called only when
						// handleHttpResult accepts the response; otherwise the screen stays open.
						if (handleHttpResult(responseString,false,true)) {
							showServerMessage(responseString);
							application.logout2Main();
						}
					}
					@Override
					public void onFailure(int statusCode, String responseString) {
						super.onFailure(statusCode, responseString);
						Log.i(TAG, "responseString = " + responseString);
						LoadingDialog.dismissProgressDialog();
						HttpHelper.httpFailure(mContext, statusCode, responseString);
					}
			
		});
	}

}
