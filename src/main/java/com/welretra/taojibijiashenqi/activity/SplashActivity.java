/*
 * On start, a stored reminder flag decides whether a mobile-data reminder dialog comes first.
 * Declining it exits the app. Accepting it, where the box can turn the reminder off for later
 * launches, leads to a guide pager on first launch or straight to autoLogin otherwise. autoLogin
 * checks the saved credentials with the server, stores the returned shop info and token, and ends
 * in gotoMainActivity. That method records whether the user is logged in before switching screens.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.MainActivity_;
import com.welretra.taojibijiashenqi.adapter.GuidePageAdapter;
import com.welretra.taojibijiashenqi.http.HttpConfigs;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.widget.dialog.CommonDialog;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
@EActivity(R.layout.activity_splash)
public class SplashActivity extends BaseActivity {

	private final static String TAG = "SplashActivity";
	@App
	MyApplication application;
	
	/**
	 * Guide pages, rebuilt from scratch on each loadGuidePager call; only the last one gets a
	 * click listener.
	 */
	List<ImageView> mImageViews = new ArrayList<ImageView>();
	@ViewById
	ViewPager viewpager;

	/**
	 * The dialog is non-cancelable, so the user must pick a button: negative exits the app,
	 * positive continues into the guide or login flow.
	 */
	private void showDataChargeDialog() {
	    final CommonDialog mDialog = new CommonDialog(mContext);
	
	    mDialog.setCancelable(false);
	    mDialog.setContainHeadVisi(View.GONE);
	    mDialog.setOneContentViewVisi(View.VISIBLE);
	    mDialog.setOneContentViewGravity(Gravity.LEFT);
	    mDialog.setOneContentViewText(mContext.getString(R.string.common_remind_info));
        //选项框
        mDialog.setCheckBoxVisible(true);
	
	    mDialog.setNegativeBtnListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.cancel();
				application.exitApp();
			}
		});
        
        mDialog.setPositiveBtnListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a checked box turns the reminder off; if it is unchecked, show_netRemind
				// keeps its value and the dialog appears again on the next launch.
				if(mDialog.getCheckBoxChecked()) {
					SharedPreferencesUtil.getInstance(mContext).putBooleanValue("show_netRemind", false);
				}
				mDialog.cancel();
				
				initGuidePage();
			}
		});
	    
	    mDialog.show();
	}

	protected void initGuidePage() {
		// The "oneint" flag is written before the pages are built, so the guide is shown at most
		// once even if the user leaves it partway.
		if(!SharedPreferencesUtil.getInstance(mContext).getBooleanValue("oneint")){
			SharedPreferencesUtil.getInstance(mContext).putBooleanValue("oneint", true);
			loadGuidePager();
		}
		else{
			autoLogin();
		}
	}
	
	private void loadGuidePager(){
		viewpager.setVisibility(View.VISIBLE);
		mImageViews.clear();
		
		// The click listener goes on index length-1 (index 2 with these three images), so changing
		// this array changes which page ends the guide.
		int[] imgRes = new int []{R.drawable.image_ing_2,R.drawable.image_ing_3,R.drawable.image_ing_4};
		for(int i = 0;i < imgRes.length;i ++) {
			ImageView imageView = new ImageView(mContext);
			LayoutParams params = new LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			imageView.setLayoutParams(params);
			imageView.setBackgroundResource(imgRes[i]);
			mImageViews.add(imageView);
		}
		
		mImageViews.get(imgRes.length-1).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the last page is the only exit from the guide shown here; the pager is
				// hidden before login continues.
				viewpager.setVisibility(View.GONE);
				autoLogin();
			}
		});
		
		viewpager.setAdapter(new GuidePageAdapter(mImageViews));
	}
	
	@AfterViews
	@Override
	protected void onAfterView() {
		Log.i(TAG, "onAfterView");
		
		// mContext must be set before the preference and dialog calls below, which all read it.
		mContext = this;
		// The default of true makes a fresh install show the reminder dialog.
		boolean show_netremind = SharedPreferencesUtil.getInstance(mContext).getBooleanValue("show_netRemind", true);
		if(show_netremind){
			showDataChargeDialog();
		}else {
			autoLogin();
		}
	}
	
	private void autoLogin(){
		String username = SharedPreferencesUtil.getInstance(mContext).getStringValue("username");
		String password = SharedPreferencesUtil.getInstance(mContext).getStringValue("password");
		// If either value is null or empty, no request is sent and the user lands on the main
		// screen logged out.
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			gotoMainActivity(false);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("username", username);
		params.put("password", password);
		HttpHelper.loadHttpData("/StoreServer/Store/VerifyAccount", params, new BaseResponseHandler() {

			@Override
			public void onSuccess(int statusCode, String responseString) {
				// the response carries the session token, so its body is not logged
				Log.i(TAG, "VerifyAccount response received");

				if (handleHttpResult(responseString, true, false)) {
					try {
						//shopInfo，需要保存
						SharedPreferencesUtil.getInstance(mContext).putStringValue("shopInfo", HttpHelper.getData(responseString));
						String tokenStr = new JSONObject(HttpHelper.getData(responseString)).getString("token");
						HttpConfigs.setToken(mContext, tokenStr);
						gotoMainActivity(true);
					} catch (JSONException e) {
						e.printStackTrace();
						gotoMainActivity(false);
					}
				} else {
					gotoMainActivity(false);
				}
			}
			
			@Override
			public void onFailure(int statusCode, String responseString) {
				super.onFailure(statusCode, responseString);
				
				// Every failure path still reaches the main screen, just as a logged-out user.
				HttpHelper.httpFailure(mContext, statusCode, responseString);
				
				gotoMainActivity(false);
			}
		});
	}

	void gotoMainActivity(boolean isLogin) {
		// The login state is set on the application before switching, so the main screen can read
		// it.
		application.setLogin(mContext, isLogin);
		
		turnToActivity(MainActivity_.class, true);
	}
}
