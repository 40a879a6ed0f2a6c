/*
 * Runs the app's update check. It posts the local version code to the version endpoint and
 * validates the reply. Depending on the stored flags, it then reports that the app is current,
 * shows an update dialog, or starts a silent background download. checkUpdateOnceADay throttles
 * through the "versiontime" timestamp, while checkUpdateNow always sends the request. Downloads go
 * through DownloadExcutor, with a DownloadNotifier registered in DownloadController under apk.url.
 * The downloadedversion, downloadedsize and installurl values written by the download thread
 * decide whether an existing package can be installed directly.
 */
package com.welretra.taojibijiashenqi.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.dialog.CommonTipDialog;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级功能具体操作
 *
 */
public class UpdateOperation {
	private Context mContext = null;
	private ApkUtil apk = null;// 升级包信息
	private static final String TAG = "UpdateOperation";// 日志识别符
	/**
	 * Switched on only by checkUpdateNow when "usercheck" is true, and off only by
	 * checkUpdateOnceADay; it decides whether an up-to-date result shows a dialog.
	 */
	private boolean isManualUpdate = false;// 用户已经手动检查升级
	/**
	 * Forces the dialog path instead of a background download; cleared once an update dialog is
	 * about to be shown.
	 */
	private boolean isOnceADayCheck = false;// 启动时升级检查

	public UpdateOperation(Context ctx) {
		mContext = ctx;
	}

	/*
	 * 每天检查升级
	 */
	public void checkUpdateOnceADay() {
		isManualUpdate = false;
		isOnceADayCheck = true;
		long time = SharedPreferencesUtil.getInstance(mContext).getLongValue(
				"versiontime");
		// Returns early if the last successful check was within 24 hours; for example, a check
		// stamped at 08:00 blocks a call at 20:00 the same day. A stored value of exactly 1 never
		// blocks.
		if (time != 1 && System.currentTimeMillis() - time <= DateUtils.DAY_IN_MILLIS)// 升级检查间隔一天
			return;
		loadCheckVersion();
	}

	/*
	 * 请求升级
	 */
	private void loadCheckVersion() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("type", 2);
		requestParams.put("version", ZteUtil.getVersionCode(mContext));// 旧版本号
		requestParams.put("sysflage", 5);// 升级包系统标志
		// Dismissed in both onSuccess and onFailure, so the progress dialog never outlives the
		// request.
		LoadingDialog.showProgressDialog(mContext);
		HttpHelper.loadHttpData("/SoapApiServer/Version/CheckVersionForIos", requestParams,
				new BaseResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String responseString) {
						Log.i(TAG, "responseString = " + responseString);
						LoadingDialog.dismissProgressDialog();
						// Only a reply with ResultCode "1000" and a usable Data string gets here;
						// other replies show the server's Message as a toast.
						if (handleHttpResult(responseString, true, true)) {// 处理升级返回,成功返回onSuccess
							onVersionUpdateSuccess(responseString);
						}
					}

					@Override
					public void onFailure(int statusCode, String responseString) {
						super.onFailure(statusCode, responseString);
						LoadingDialog.dismissProgressDialog();
						HttpHelper.httpFailure(mContext, statusCode,
								responseString);
					}

				});

	}

	/*
	 * 升级检查按钮
	 */
	public void checkUpdateNow() {
		if (DownloadSharedPreferences.getInstance(mContext).getBooleanValue(
				"usercheck"))
			isManualUpdate = true;
		loadCheckVersion();
	}

	/*
	 * 处理升级请求的返回
	 */
	private void onVersionUpdateSuccess(String response) {// 请求升级成功
		SharedPreferencesUtil sharedPreferencesHelper = SharedPreferencesUtil
				.getInstance(mContext);
		// Stamped on every successful reply; this is the value the once-a-day check reads.
		sharedPreferencesHelper.putLongValue("versiontime",
				System.currentTimeMillis());// 当前时间
		int result = 0;// 0代表无需升级,非0代表需要升级
		try {
			JSONObject jobj = new JSONObject(response);
			JSONObject jo = jobj.getJSONObject("Data");
			// If parsing fails, result stays 0 and the app is treated as current.
			result = jo.getInt("status");// 状态码 int类型
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The dialog path is taken when background download is off, "usercheck" is on, or this is
		// the daily check. Otherwise "backgrouddown" is cleared before a silent download starts,
		// so each time the flag is set it yields at most one silent download.
		if (!DownloadSharedPreferences.getInstance(mContext).getBooleanValue(
				"backgrouddown")
				|| DownloadSharedPreferences.getInstance(mContext)
						.getBooleanValue("usercheck")
				|| isOnceADayCheck) {// 不走后台下载
			if (result == 0) {// 提示最新版本
				showLatesversion();
			}
			if (result != 0) {// 需要升级
				// Cleared so later replies handled by this object may take the background path
				// again.
				if (isOnceADayCheck)
					isOnceADayCheck = false;
				showUpdateDiaolg(response);
			}

		} else {
			DownloadSharedPreferences.getInstance(mContext).putBooleanValue(
					"backgrouddown", false);
			startBackgroundDownload(response);// 开始升级包的后台下载
		}
	}

	/*
	 * 提示最新的版本号
	 */
	private void showLatesversion() {
		// Automatic checks stay quiet when the app is current; only a manual check shows this
		// dialog.
		if (isManualUpdate) {
			final CommonTipDialog mDialog = new CommonTipDialog(mContext);
			mDialog.setContainHeadVisi(View.GONE);
			mDialog.setOneContentViewVisi(View.VISIBLE);
			mDialog.setOneContentViewText(mContext
					.getString(R.string.Set_exit_latestversion)
					+ ZteUtil.getVersionName(mContext));
			mDialog.setButtonNum(1);
			mDialog.setPositiveBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}
			});
			mDialog.show();
		}
	}

	/*
	 * 开始后台升级,针对backgrounddown
	 */
	private void startBackgroundDownload(String response) {
		apk = new ApkUtil(response);

		String downloadedVersion = DownloadSharedPreferences.getInstance(
				mContext).getStringValue("downloadedversion");
		String downloadedSize = DownloadSharedPreferences.getInstance(mContext)
				.getStringValue("downloadedsize");
		// Starts a download only when the stored version or size is missing or differs from the
		// server's. For example, stored "23" and "5000000" against vcode "23" and size 5000000
		// starts nothing.
		if (downloadedVersion == null || downloadedSize == null
				|| (!downloadedVersion.equals(apk.vcode))
				|| (!downloadedSize.equals(String.valueOf(apk.size)))) {

			try {
				DownloadNotifier notifier = new DownloadNotifier(apk, mContext);// 监听回调
				DownloadController.getController().registController(notifier,
						apk.url);
				DownloadExcutor.getInstance().execute(apk, mContext);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 显示是否升级Dialog
	 */
	private void showUpdateDiaolg(String response) {
		// Any exception while building the dialog is swallowed, and no dialog appears. The
		// positive button only sets shownotify if background download is on and a task for this
		// apk exists; otherwise it calls goUpdate.
		try {
			apk = new ApkUtil(response);
			final CommonTipDialog mUpdateDialog = new CommonTipDialog(mContext);
			mUpdateDialog.setContainHeadVisi(View.GONE);
			mUpdateDialog.setOneContentViewVisi(View.VISIBLE);
			mUpdateDialog.setOneContentViewText(mContext
					.getString(R.string.Set_exit_newversion)
					+ "\n"
					+ apk.des);
			mUpdateDialog.setNegativeBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mUpdateDialog.dismiss();
				}
			});
			mUpdateDialog.setPositiveBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DownloadSharedPreferences.getInstance(mContext)
							.getBooleanValue("backgrouddown")
							&& DownloadExcutor.getInstance().hasTask(apk))
						DownloadSharedPreferences
								.getInstance(mContext)
								.putBooleanValue("shownotify", true);
					else
						goUpdate();
					mUpdateDialog.dismiss();
				}
			});
			mUpdateDialog.show();
		} catch (Exception e) {
		}
	}

	/*
	 * 开始升级
	 */
	private void goUpdate() {
		// 是否已经下载完成
		String downloadedVersion = DownloadSharedPreferences.getInstance(
				mContext).getStringValue("downloadedversion");// 已经下载的版本
		String downloadedSize = DownloadSharedPreferences.getInstance(mContext)
				.getStringValue("downloadedsize");// 已经下载的...大小
		// The installAPK call runs last, so an install is attempted only when both version and
		// size match. A download starts if any check fails, the file is missing, or the installer
		// cannot start.
		if (downloadedVersion == null
				|| downloadedSize == null
				|| !(downloadedVersion.equals(apk.vcode))
				|| !(downloadedSize.equals(String.valueOf(apk.size)))
				|| (!installAPK(DownloadSharedPreferences.getInstance(mContext)
						.getStringValue("installurl")))) {
			try {
				DownloadNotifier notifier = new DownloadNotifier(apk, mContext);
				DownloadController.getController().registController(notifier,
						apk.url);

				// On false the task already exists and only a toast is shown; on true, shownotify
				// makes the download thread start the installer when it finishes.
				if (DownloadExcutor.getInstance().execute(apk, mContext)) {// 加入下载列表并开始下载
					DownloadSharedPreferences
							.getInstance(mContext)
							.putBooleanValue("shownotify", true);
					Toast.makeText(mContext,
							mContext.getString(R.string.Set_exit_adddownloadtask),
							Toast.LENGTH_SHORT).show();
				} else
					Toast.makeText(mContext,
							mContext.getString(R.string.Set_exit_downloadtaskexist),
							Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/*
	 * 安装apk
	 */
	private boolean installAPK(String path) {
		// Returns false when the file is absent or startActivity throws, which makes goUpdate fall
		// back to downloading.
		boolean result = true;
		File file = new File(path);
		if (!file.exists())
			result = false;
		else {
			try {
				Uri u = Uri.parse("file://" + path);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(u,
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} catch (Exception e) {
				result = false;
				e.printStackTrace();
			}
		}
		return result;
	}

	/*
	 * 升级功能共用的处理http返回结果
	 */
	public Boolean handleHttpResult(String result, boolean datatag,
			boolean showtag) {
		// true 返回值应该有Data, false可以没有Data
		// true 有错误提示 , false没有错误提示.
		if (TextUtils.isEmpty(result.trim()))
			return false;
		boolean backvalue = false;
		try {
			JSONObject jobj = new JSONObject(result);
			// Success needs ResultCode "1000" and, when datatag is true, a Data string that is not
			// "null" and is longer than six characters; for example, Data "{}" (2 characters)
			// fails. Data is read before datatag is tested, so a reply without a Data key fails
			// even when datatag is false.
			if (jobj.getString("ResultCode").equals("1000")
					&& ((!jobj.getString("Data").equalsIgnoreCase("null") && jobj
							.getString("Data").length() > 6) || !datatag)) {// ResultCode 为1000
				backvalue = true;// 调用成功,返回成功
			} else {
				backvalue = false;// 调用失败,返回失败
				if (showtag)
					Toast.makeText(mContext, jobj.getString("Message"),
							Toast.LENGTH_SHORT).show();// 返回错误消息提示..
			}

		} catch (Exception e) {
			// Unparseable JSON, or a missing ResultCode, Data or Message key, ends here as false.
			backvalue = false;
		}
		return backvalue;// 返回bool类型
	}

	/*
	 * 显示网络异常Toast提示
	 */
	public void showErrorToast() {
		Toast.makeText(mContext, R.string.common_network_timeout,
				Toast.LENGTH_SHORT).show();
	}

}
