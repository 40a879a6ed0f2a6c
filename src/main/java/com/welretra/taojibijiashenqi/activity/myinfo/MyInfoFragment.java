/*
 * Shows the profile tab: the user's name, score and header image, entry points to orders,
 * addresses and settings, and an avatar change flow. Each click handler first passes
 * application.onCheckLogin before navigating. The order buttons open OrderActivity_ with an index
 * from 0 to 5 and a title. When the user is logged in at view setup, the user info request fills
 * the views and stores the avatar URL in the application. Tapping the header picks, crops and
 * uploads a photo and, unlike AvatarActivity, submits the new path at once; onResume reloads the
 * header when another screen has changed it.
 */
package com.welretra.taojibijiashenqi.activity.myinfo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.ManageAddressActivity_;
import com.welretra.taojibijiashenqi.http.HttpContents;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.image.BaseSelectFragment;
import com.welretra.taojibijiashenqi.image.Crop;
import com.welretra.taojibijiashenqi.image.FileUtils;
import com.welretra.taojibijiashenqi.util.UploadImagesUtils;
import com.welretra.taojibijiashenqi.widget.Spanny;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的界面Fragment
 * 
 */
@SuppressLint("HandlerLeak")
@EFragment(R.layout.fragment_myinfo)
public class MyInfoFragment extends BaseSelectFragment {

	protected static final String TAG = "MyInfoFragment";
	
	@App
	MyApplication application;
	@ViewById
	LinearLayout ll_sign;
	@ViewById
	Button waitPay;
	@ViewById
	Button waitShipments;
	@ViewById
	Button alreadyShipments;
	@ViewById
	Button alreadyComplete;
	@ViewById
	Button refund;
	@ViewById
	TextView uname;
	@ViewById
	TextView uinfo;
	@ViewById
	ImageView uheader;

	@Click
	void arrow_myinfo_mybuy() {
		if (application.onCheckLogin(mContext)) {
			// Index 0 opens the order list with the all-orders title; the status buttons below use
			// 1 to 5, each with a matching title string.
			turnToActivity(OrderActivity_.class,0,getString(R.string.order_all));
		}
	}

	@Click
	void arrow_myinfo_receiving_address() {
		if (application.onCheckLogin(mContext)) {
			turnToActivity(ManageAddressActivity_.class);
		}
	}

	@Click
	void arrow_myinfo_settings_title() {
		if (application.onCheckLogin(mContext)) {
			turnToActivity(SettingsActivity_.class);
		}
	}

	@Click(R.id.ll_sign)
	void onSignin() {
		if (application.onCheckLogin(mContext)) {
			
		}
	}

	@Click(R.id.waitPay)
	void onWaitPay() {
		if (application.onCheckLogin(mContext)) {
			turnToActivity(OrderActivity_.class,1,getString(R.string.activity_order_not_paid));
		}
	}
	@Click(R.id.waitShipments)
	void onWaitShipments() {
		if (application.onCheckLogin(mContext)) {
			turnToActivity(OrderActivity_.class,2,getString(R.string.activity_order_paid));
		}
	}
	@Click(R.id.alreadyShipments)
	void onAlreadyShipments() {
		if (application.onCheckLogin(mContext)) {
			turnToActivity(OrderActivity_.class,3,getString(R.string.activity_order_ship));
		}
	}
	@Click(R.id.alreadyComplete)
	void onAlreadyComplete() {
		if (application.onCheckLogin(mContext)) {
			turnToActivity(OrderActivity_.class,4,getString(R.string.activity_order_close));
		}
	}
	@Click(R.id.refund)
	void onRefund() {
		if (application.onCheckLogin(mContext)) {
			turnToActivity(OrderActivity_.class,5,getString(R.string.activity_order_return));
		}
	}
	
	@Click(R.id.uheader)
	void onChangeHeader() {
		if (application.onCheckLogin(mContext)) {
			onSelectPhoto();
		}
	}

	@Override
	@AfterViews
	protected void onAfterViews() {
		// mContext is set here, before the request whose callbacks pass it to httpFailure.
		mContext = getActivity();
		setTopViewTitle(getString(R.string.tab_myinfo));
		// When the user is not logged in no request is made, so the name, score and header keep
		// their layout defaults.
		if (application.isLogin(mContext)){
			// The request's onFinish closes this dialog.
			LoadingDialog.showProgressDialog(getActivity());
			onHttpData();
		}
	}

	/**
	 * 设置用户信息
	 * 
	 * @param responseString
	 */
	private void onSetUserInfo(String responseString) {
		try {
			JSONObject jsonObject = new JSONObject(responseString);
			// Expects the fields under Data. A missing Data, user_name, headLogo or scores key
			// throws JSONException, which is caught: views after the failing key stay unchanged,
			// while the avatar URL may already be stored.
			jsonObject = jsonObject.getJSONObject("Data");
			String name = jsonObject.getString("user_name");
			String avatarUrl = jsonObject.getString("headLogo");
			// The raw headLogo value is stored as is, unlike onChangeUserHeader, which stores
			// PIC_URL_HTTP plus the path.
			application.setAvatartUrl(avatarUrl);
			String integral = jsonObject.getString("scores");
			// Builds the score line as the integral label in black followed by the score value in
			// the bg_title colour.
			uinfo.setText(new Spanny(getString(R.string.integral),
					new ForegroundColorSpan(Color.BLACK)).append(
							integral,
							new ForegroundColorSpan(getResources().getColor(R.color.bg_title))));
			uname.setText(name);
			application.loadHeader(avatarUrl, uheader);
			uinfo.setVisibility(View.VISIBLE);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only when the application's change-header flag is raised, as AvatarActivity does
		// after saving; the null check skips the reload when the view field is not set.
		if (application.isChangeHeader() && uheader != null) {
			application.loadHeader(application.getAvatartUrl(), uheader);
		}
	}

	private UploadImagesUtils uploadImagesUtils;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// 选择图片返回
			if (requestCode == 8) {
				// Only the first of the returned paths is cropped.
				String fileUrl = data.getStringArrayListExtra("select_result").get(0).trim();
				Log.e("onActivityResult", "===========：  " + fileUrl);
				
				beginCrop(FileUtils.getUri(fileUrl));
			}
			// 裁剪图片返回
			if (requestCode == Crop.REQUEST_CROP) {
				handleCrop(resultCode, data);
			}
		}
	}
	//==============================Crop图片裁剪=======================//
	private void handleCrop(int resultCode, Intent result) {
		if (result != null) {
			// An empty path from the crop output stops the flow with a toast; otherwise the dialog
			// opened here stays up through the upload and the server request that follows it.
			String temp = FileUtils.getRealFilePath(mContext,Crop.getOutput(result));
			if (TextUtils.isEmpty(temp)) {
				showToast("获取图片失败，请重新选择！");
			} else {
				LoadingDialog.showProgressDialog(getActivity());
				List<String> models=new ArrayList<String>();
				models.add(temp);
				onUploadImages(models);
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			Toast.makeText(getActivity(), ""+Crop.getError(result).getMessage(),Toast.LENGTH_SHORT).show();;
		}
	}

	private void beginCrop(Uri source) {
		// Uses the same time-based cache file name as AvatarActivity, e.g. 123_cropped.jpeg for a
		// time of 123 milliseconds.
		Uri destination = Uri.fromFile(new File(getActivity().getCacheDir(), Calendar
				.getInstance().getTime().getTime() + "_cropped.jpeg"));
		Crop.of(source, destination).asSquare().start(getActivity(), this);
	}
	//==============================Crop图片裁剪=======================//
	
	//==============================上传图片=======================//
	
	private void onUploadImages(List<String> filepaths) {
		uploadImagesUtils = new UploadImagesUtils(getActivity(), new Handler(),
				filepaths, new UploadImagesUtils.UploadImageListener() {

					@Override
					public void onUploadSuccess(int imageUrlKey, String result) {
						try {
							JSONObject jo = new JSONObject(result);
							// A status of "1" chains straight into onChangeUserHeader with the
							// returned path, so no save step follows; any other status or an
							// unparsable reply closes the dialog.
							if (jo.getString("status").equals("1")) {
								String submitUrl = jo.getString("path");
								onChangeUserHeader(submitUrl);
								Log.i("uploadImages", "=========================上传文件成功：  "
										+ submitUrl);
							} else {
								LoadingDialog.dismissProgressDialog();
								onUploadFail(imageUrlKey, result);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							LoadingDialog.dismissProgressDialog();
						}
					}

					@Override
					public void onUploadFail(int imageUrlKey, String result) {
						LoadingDialog.dismissProgressDialog();
						Log.i("uploadImages", "=========================上传文件失败： "
								+ result);
					}
				});
		uploadImagesUtils.beginUploadImages();
	}

	/**
	 * 修改头像
	 */
	private void onChangeUserHeader(final String url) {
		RequestParams params = new RequestParams(); // 提交的参数
		// Same request as AvatarActivity's save: an empty referrer and the relative path as
		// hearerLogo.
		params.put("referrer", "");
		params.put("hearerLogo", url);

		HttpHelper.loadHttpData("/StoreServer/StoreMasterInfo/ModifyHlogoAndReferrer", params,
				new BaseResponseHandler() {

					@Override
					public void onStart() {
						// onFinish below closes this dialog after either outcome.
						LoadingDialog.showProgressDialog(getActivity());
					}

					@Override
					public void onSuccess(int statusCode, String responseString) {
						Log.e("HttpHelper", "onSuccess：  " + responseString);
						Log.e("HttpHelper", "onSuccess code：  " + statusCode);
						if (HttpHelper.isSuccess2(getActivity(),
								responseString, true)) {
							// Stores and shows the full URL, PIC_URL_HTTP plus the path; the
							// change-header flag is not touched here.
							String headerUrl = HttpContents.PIC_URL_HTTP + url;
							Log.e("HttpHelper", "onSuccess headerUrl：  "
									+ headerUrl);
							MyApplication.getInstance().loadHeader(headerUrl,
									uheader);
							application.setAvatartUrl(headerUrl);
						}
					}

					@Override
					public void onFailure(int statusCode,
							String responseString) {
						super.onFailure(statusCode, responseString);
						Log.e("HttpHelper", "onFailure ：  " + responseString);
						Log.e("HttpHelper", "onFailure code：  " + statusCode);
						HttpHelper.httpFailure(mContext, statusCode, responseString);
					}

					@Override
					public void onFinish() {
						super.onFinish();
						LoadingDialog.dismissProgressDialog();
					}

				});
	}
	
	/**
	 * 获取用户信息
	 */
	private void onHttpData() {
		// Requests the user's header and info; onFinish closes the dialog opened in onAfterViews
		// whether the call succeeds or fails.
		HttpHelper.loadHttpData("/StoreServer/StoreMasterInfo/GainHlogoAndReferrer", new BaseResponseHandler(){

			@Override
			public void onFinish() {
				super.onFinish();
				LoadingDialog.dismissProgressDialog();
			}

			@Override
			public void onFailure(int statusCode, String responseString) {
				super.onFailure(statusCode, responseString);
				Log.i(TAG, "onFailure responseString = " + responseString);
				HttpHelper.httpFailure(mContext, statusCode, responseString);
			}

			@Override
			public void onSuccess(int statusCode, String responseString) {
				Log.i(TAG, "onSuccess responseString = " + responseString);
				// When the response is not a success, the name field shows the logged-in text and
				// the score line stays hidden; a reply after the tab was left has no name field.
				if (handleHttpResult(responseString,true,true)) {
					onSetUserInfo(responseString);
				} else if (uname != null) {
					uname.setText(getString(R.string.logined));;
				}
			}
			
			
		});
	}
}
