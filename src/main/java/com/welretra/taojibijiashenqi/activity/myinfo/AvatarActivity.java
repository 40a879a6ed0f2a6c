/*
 * Lets the user pick, crop, upload and then save a new avatar. Tapping the image opens the picker.
 * The result is cropped to a square in the cache directory and the cropped file is uploaded. The
 * returned relative path replaces avatarUrl and is previewed. The save button then submits that
 * path to the server, stores the full URL in the application, raises the change-header flag and
 * closes the screen. avatarUrl is the shared state: it starts as the stored full URL and becomes a
 * relative path only after an upload, which is how saving tells the two apart.
 */
package com.welretra.taojibijiashenqi.activity.myinfo;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.http.HttpContents;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.image.BaseSelectActivity;
import com.welretra.taojibijiashenqi.image.Crop;
import com.welretra.taojibijiashenqi.image.FileUtils;
import com.welretra.taojibijiashenqi.util.UploadImagesUtils;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更换头像Activity
 * 
 */
@EActivity(R.layout.activity_avatar)
public class AvatarActivity extends BaseSelectActivity {

	@App
	MyApplication application;

	@ViewById
	ImageView iv_avatar;

	@Click
	void iv_avatar() {
		onSelectPhoto();
	}

	@Click
	void btn_avatar_save() {
		// An empty avatarUrl means there is neither a stored URL nor an upload result, so there is
		// nothing to submit.
		if (!TextUtils.isEmpty(avatarUrl)) {
			onChangeUserHeader(avatarUrl);
		} else {
			showToast(R.string.myinfo_change_avatar_failed);
		}
	}

	@Override
	@AfterViews
	protected void onAfterView() {
		mContext = this;
		setTopViewTitleBack(getString(R.string.myinfo_avatar));
		// Seeds avatarUrl with the stored, already complete URL, so saving without a new upload
		// takes the http branch in onChangeUserHeader and finishes without a request.
		avatarUrl = application.getAvatartUrl();
		application.loadHeader(application.getAvatartUrl(), iv_avatar);
	}

	private UploadImagesUtils uploadImagesUtils;
	String avatarUrl = null; // 上传的图片路径

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			// 选择图片返回
			if (requestCode == REQUEST_IMAGE) {
				// Only the first returned path is used, trimmed of surrounding spaces before it is
				// turned into a Uri.
				String fileUrl = data.getStringArrayListExtra(
						"select_result").get(0)
						.trim();
				Log.e("onActivityResult", "===========：  " + fileUrl);
				
				beginCrop(FileUtils.getUri(fileUrl));
			}
			// 裁剪图片返回
			if (requestCode == Crop.REQUEST_CROP) {
				handleCrop(resultCode, data);
			}
		}
	}

	private void handleCrop(int resultCode, Intent result) {
		if (result != null) {
			// Resolves the crop output Uri to a file path; an empty result stops here with a toast
			// instead of starting an upload.
			String temp = FileUtils.getRealFilePath(mContext,Crop.getOutput(result));
			if (TextUtils.isEmpty(temp)) {
				showToast("获取图片失败，请重新选择！");
			} else {
				// Either upload callback dismisses the dialog shown here.
				LoadingDialog.showProgressDialog(mContext);
				List<String> models=new ArrayList<String>();
				models.add(temp);
				onUploadImages(models);
			}
		} else if (resultCode == Crop.RESULT_ERROR) {
			showToast(Crop.getError(result).getMessage());
		}
	}
	
	private void beginCrop(Uri source) {
		// Names the crop target from the current time in milliseconds, so a time of 123 gives
		// 123_cropped.jpeg in the cache directory and later crops get new files.
		Uri destination = Uri.fromFile(new File(mContext.getCacheDir(),
				Calendar.getInstance().getTime().getTime() + "_cropped.jpeg"));
		Crop.of(source, destination).asSquare().start((BaseActivity) mContext);
	}
	
	private void onUploadImages(List<String> filepaths) {
		uploadImagesUtils = new UploadImagesUtils(mContext, new Handler(),
				filepaths, new UploadImagesUtils.UploadImageListener() {

					@Override
					public void onUploadSuccess(int imageUrlKey, String result) {
						LoadingDialog.dismissProgressDialog();
						try {
							JSONObject jo = new JSONObject(result);
							if (jo.getString("status").equals("1")) {
								String submitUrl = jo.getString("path");
								Log.i("uploadImages",
										"=========================上传文件成功：  "
												+ submitUrl);
								// Keeps the relative path the upload returned so a later save
								// sends it to the server; the preview prepends PIC_URL_HTTP, e.g.
								// path a.jpg loads PIC_URL_HTTP + a.jpg.
								avatarUrl = jo.getString("path");
								application
										.loadHeader(
												HttpContents.PIC_URL_HTTP
														+ avatarUrl, iv_avatar);
							} else {
								LoadingDialog.dismissProgressDialog();
								onUploadFail(imageUrlKey, result);
							}
						} catch (JSONException e) {
							e.printStackTrace();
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
		// A value still starting with http is the unchanged stored URL, so the screen reports
		// success and closes without contacting the server.
		if (url.startsWith("http")) {
			showToast(R.string.myinfo_change_avatar_succeed);
			finishWithAnim();
		} else {
			RequestParams params = new RequestParams(); // 提交的参数
			// referrer is sent empty and hearerLogo carries the relative upload path.
			params.put("referrer", "");
			params.put("hearerLogo", url);

			HttpHelper.loadHttpData("/StoreServer/StoreMasterInfo/ModifyHlogoAndReferrer", params,
					new BaseResponseHandler() {

						@Override
						public void onStart() {
							LoadingDialog.showProgressDialog(mContext);
						}

						@Override
						public void onSuccess(int statusCode, String responseString) {
							Log.e("HttpHelper", "onSuccess：  " + responseString);
							Log.e("HttpHelper", "onSuccess code：  " + statusCode);
							if (HttpHelper.isSuccess2(mContext, responseString,
									true)) {
								// The application keeps the full URL, which makes a later visit to
								// this screen take the http branch.
								String headerUrl = HttpContents.PIC_URL_HTTP
										+ url;
								Log.e("HttpHelper", "onSuccess headerUrl：  "
										+ headerUrl);
								MyApplication.getInstance().loadHeader(
										headerUrl, iv_avatar);
								application.setAvatartUrl(headerUrl);
								// Raises the flag that MyInfoFragment.onResume reads to reload its
								// header image.
								application.setChangeHeader(true);
								finishWithAnim();
							}
						}

						@Override
						public void onFailure(int statusCode,
								String responseString) {
							super.onFailure(statusCode, responseString);
							Log.e("HttpHelper", "onFailure ：  "
									+ responseString);
							Log.e("HttpHelper", "onFailure code：  " + statusCode);
							HttpHelper.httpFailure(mContext, statusCode,
									responseString);
						}

						@Override
						public void onFinish() {
							super.onFinish();
							LoadingDialog.dismissProgressDialog();
						}

					});

		}
	}

}
