/*
 * Checks the server for a newer version on behalf of a BaseActivity. When one exists it shows a
 * dialog that cannot be cancelled, offering to open the download URL in another app or to skip.
 * Replies pass through handleHttpResult; then the "Data" object returned by getData is compared by
 * its "version" field with the local version code. The singleton stays bound to the activity given
 * to the first getInstance call until destory dismisses the dialog and clears it. Both dialog
 * buttons finish that activity.
 */
package com.welretra.taojibijiashenqi.update;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.bean.AppVersion;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本更新 根据服务器返回有以下几种状态
 *   解析服务器返回的json格式数据
 *   最新版本 
 *   有新版本,更新检测 
 *   服务器连接异常
 *   服务器返回信息异常
 * 
 */
public class VersionHelper {

	enum VersionStatus {
		NEW_ALREADY, TIPS_UPDATE, CONN_ERROR, SERVIVE_ERROR
	}

	private static final String TAG = "VersionHelper";
	private static VersionHelper sInstance = null;
	private BaseActivity mContext;
	private AppVersion apkInfo;//apk版本信息
	private AlertDialog mUpdateTipDialog;//更新提示对话框

	private VersionHelper(BaseActivity context) {
		mContext = context;
	}

	/**
	 * Double-checked creation; later calls ignore their argument and return the instance bound to
	 * the first activity until destory runs.
	 */
	public static VersionHelper getInstance(BaseActivity context) {
		if (sInstance == null) {
			synchronized (VersionHelper.class) {
				if (sInstance == null) {
					sInstance = new VersionHelper(context);
				}
			}
		}
		return sInstance;
	}

	public void checkVersion() {
		loadCheckVersion();
	}

	/**
	 * 提示对话框
	 */
	private void updateTipDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(R.string.splash_upgrade_tip);
		builder.setMessage(apkInfo.getDescription());
		// The user must pick a button, and each one ends by finishing the activity.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.splash_upgrade_now,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String apkUrl = apkInfo.getUrl();
						downloadApkByOtherApp(apkUrl);
					}
				});
		builder.setNegativeButton(R.string.splash_upgrade_next,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Skipping dismisses the dialog and finishes the current activity.
						enterLogin();
						mContext.finish();
					}
				});
		mUpdateTipDialog = builder.create();
		mUpdateTipDialog.show();
	}

	/**
	 * Hands the URL to whichever app handles ACTION_VIEW, such as a browser, then finishes the
	 * activity.
	 */
	protected void downloadApkByOtherApp(String apkUrl) {// 调用浏览器下载
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(apkUrl);
		intent.setData(content_url);
		mContext.startActivity(intent);
		mContext.finish();
	}

	private void enterLogin() {
	}

	public void destory() {
		if (mUpdateTipDialog != null && mUpdateTipDialog.isShowing()) {
			mUpdateTipDialog.dismiss();
		}
		// Clearing the singleton lets the next getInstance bind to a new activity.
		sInstance = null;
	}

	/**
	 * 请求版本更新
	 */
	private void loadCheckVersion() {
		RequestParams requestParams = new RequestParams();
		requestParams.put("type", 2);//请求的操作类型
		requestParams.put("version", ZteUtil.getVersionCode(mContext));//客户端本地版本号
		requestParams.put("sysflage", "1");//操作系统标记
		LoadingDialog.showProgressDialog(mContext);
		HttpHelper.loadHttpData("/SoapApiServer/Version/CheckVersionForIos", requestParams,
				new BaseResponseHandler() {

					@Override
					public void onSuccess(int statusCode, String responseString) {
						Log.i(TAG, "responseString = " + responseString);
						LoadingDialog.dismissProgressDialog();
						if (handleHttpResult(responseString, true, true)) {
							try {
								// Data is parsed again as an object. If it is not JSON or lacks
								// "version", the JSONException shows the timeout toast. A local
								// code equal to or above the server's only logs: local 23 against
								// "23" logs, while local 22 shows the dialog.
								JSONObject object = new JSONObject(getData(responseString));
								// 比较最新版本号,如果不低于它 已经是最新
								if (ZteUtil.getVersionCode(mContext) >= Integer.valueOf(object.getString("version")))
									Log.i(TAG, mContext.getString(R.string.Set_exit_latestversion));
								else {
									// Must be filled before updateTipDialog, whose message and
									// positive button read it.
									apkInfo = new AppVersion();// 下载url 版本描述
									apkInfo.setUrl(object.getString("downloadPath"));
									apkInfo.setDescription(object.getString("description"));
									updateTipDialog();
								}
							} catch (JSONException e) {
								e.printStackTrace();
								showErrorToast();
							}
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
			// Requires ResultCode "1000" and, when datatag is true, a Data string other than
			// "null" longer than six characters; for example, Data "[]" fails. Data is read even
			// when datatag is false, so a missing key still fails.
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
			backvalue = false;
		}
		return backvalue;// 返回bool类型
	}

	/*
	 * 获取返回数据中的Data字段
	 */
	public String getData(String result) {
		// Returns "" when the reply cannot be parsed or has no Data; parsing that "" in
		// loadCheckVersion then throws and shows the error toast.
		String backdata = "";
		try {
			JSONObject jobj = new JSONObject(result);
			backdata = jobj.getString("Data");
		} catch (JSONException e) {
			e.printStackTrace();
			backdata = "";
		}
		return backdata;
	}

	/*
	 * 显示网络异常Toast提示
	 */
	public void showErrorToast() {
		Toast.makeText(mContext, R.string.common_network_timeout,
				Toast.LENGTH_SHORT).show();
	}
}
