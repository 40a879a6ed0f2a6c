/*
 * Base screen for this app's activities: it fixes portrait orientation, tints the status bar and
 * registers each instance with the application on creation. It gives subclasses a shared title
 * bar, intent helpers that pass one extra under a fixed key, one reusable Toast, and a check of
 * the server's JSON replies. Share dialogs are built in two steps: setShareParam fills an
 * OnekeyShare, then setShareFrameBtnVisibility sets its buttons and shows it. List screens call
 * handleShowLoadMore and onLoadEnded after each page request.
 */
package com.welretra.taojibijiashenqi;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welretra.taojibijiashenqi.activity.GoodsDetailActivity_;
import com.welretra.taojibijiashenqi.activity.WebActivity_;
import com.welretra.taojibijiashenqi.activity.search.SearchActivity_;
import com.welretra.taojibijiashenqi.http.HttpContents;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.onekeyshare.MySharePlatformView;
import com.welretra.taojibijiashenqi.onekeyshare.OnekeyShare;
import com.welretra.taojibijiashenqi.util.TimeUtil;
import com.welretra.taojibijiashenqi.widget.SystemBarTintManager;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity
public abstract class BaseActivity extends FragmentActivity implements
		OnClickListener, OnItemClickListener {

	/**
	 * Bound by AndroidAnnotations once the layout is set, so these are null before that; the
	 * setTopView helpers must run after binding.
	 */
	@ViewById
	protected EditText et_top_title, et_seacrh_keyword;
	@ViewById
	protected TextView tv_top_title, tv_right_title, tv_search_type;
	@ViewById
	protected ImageButton iv_top_left, iv_top_right;
	@ViewById
	protected LinearLayout ll_search;

	protected Context mContext = null;

	/**
	 * One Toast shared by both showToast overloads, so a new message replaces the one on screen
	 * instead of queueing behind it.
	 */
	protected Toast mToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Orientation is fixed before super.onCreate so the activity is created portrait from the
		// start.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		initSystemBar();
		MyApplication_.getInstance().addActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * The cast is unchecked: T is whatever the caller assigns to, and a wrong type fails with
	 * ClassCastException at the assignment.
	 */
	protected <T extends View> T getView(int id) {
		return (T) findViewById(id);
	}

	protected abstract void onAfterView();


	@Override
	public void onClick(View v) {

	}

	/**
	 * Each overload puts its value under a fixed key ("boolean", "string", "int", "bundle"), and
	 * the target activity must read that same key.
	 */
	public void turnToActivity(Class<?> classz, boolean isFinish) {
		startActivity(new Intent(BaseActivity.this, classz));
		if (isFinish) {
			finishWithAnim();
		}
	}
	/**
	 * Unlike the other overloads this one never finishes the current screen.
	 */
	public void turnToActivity2(Class<?> classz, boolean flag, String id) {
		Intent intent = new Intent(BaseActivity.this, classz);
		intent.putExtra("boolean", flag);
		intent.putExtra("string", id);
		startActivity(intent);
	}
	public void turnToActivity(Class<?> classz, int flag, boolean isFinish) {
		Intent intent = new Intent(BaseActivity.this, classz);
		intent.putExtra("int", flag);
		startActivity(intent);
		if (isFinish) {
			finishWithAnim();
		}
	}
	public void turnToActivity(Class<?> classz, String flag, boolean isFinish) {
		Intent intent = new Intent(BaseActivity.this, classz);
		intent.putExtra("string", flag);
		startActivity(intent);
		if (isFinish) {
			finishWithAnim();
		}
	}
	public void turnToActivity(Class<?> classz, Bundle bundle,boolean isFinish) {
		Intent intent = new Intent(BaseActivity.this, classz);
		intent.putExtra("bundle", bundle);
		startActivity(intent);
		if (isFinish) {
			finishWithAnim();
		}
	}

	public void turnToGoodsDeatil(String productId) {
		Intent intent = new Intent(mContext, GoodsDetailActivity_.class);
		Bundle data = new Bundle();
		data.putString("id", productId);
		intent.putExtras(data);
		startActivity(intent);
	}

	public void finishWithAnim() {
		finish();
	}

	protected void setTopViewTitle(CharSequence title) {
		tv_top_title.setText(title);
	}

	protected void setTopViewTitleBack(CharSequence title) {
		tv_top_title.setText(title);
		iv_top_left.setVisibility(View.VISIBLE);
		// Routed through onFinish so a subclass can override what the back button does.
		iv_top_left.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onFinish();
			}
		});
	}

	protected void setTopViewTitleLeft(CharSequence title,int  backgroundResource,OnClickListener listener) {
		tv_top_title.setText(title);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left.setImageResource(backgroundResource);
		iv_top_left.setOnClickListener(listener);
	}

	/**
	 * These first two overloads build on setTopViewTitleBack, so their left button is always the
	 * back action; the later two take their own left listener.
	 */
	protected void setTopView(CharSequence title, int backgroundResource,
			OnClickListener listener) {
		setTopViewTitleBack(title);
		iv_top_right.setVisibility(View.VISIBLE);
		iv_top_right.setImageResource(backgroundResource);
		iv_top_right.setOnClickListener(listener);
	}
	protected void setTopView(CharSequence title, CharSequence text,
			OnClickListener listener) {
		setTopViewTitleBack(title);
		tv_right_title.setVisibility(View.VISIBLE);
		tv_right_title.setText(text);
		tv_right_title.setOnClickListener(listener);
	}
	protected void setTopView(CharSequence title, int backgroundResource,
			OnClickListener listener, String text, OnClickListener listener2) {
		tv_top_title.setText(title);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left.setImageResource(backgroundResource);
		iv_top_left.setOnClickListener(listener);
		tv_right_title.setVisibility(View.VISIBLE);
		tv_right_title.setText(text);
		tv_right_title.setOnClickListener(listener2);

	}
	protected void setTopView(CharSequence title, int left,
			OnClickListener listener, int right, OnClickListener listener2) {
		tv_top_title.setText(title);
		iv_top_left.setVisibility(View.VISIBLE);
		iv_top_left.setImageResource(left);
		iv_top_left.setOnClickListener(listener);
		iv_top_right.setVisibility(View.VISIBLE);
		iv_top_right.setImageResource(right);
		iv_top_right.setOnClickListener(listener2);
	}

	protected void onFinish() {
		finishWithAnim();
	}

	/**
	 * Creates the Toast on first use and after that only swaps text and duration.
	 */
	public void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.show();
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.show();
		}
	}

	public void showToast(int msgResId) {
		String msg = getResources().getString(msgResId);
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.show();
		} else {
			mToast.setText(msg);
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.show();
		}
	}

	public void initSystemBar() {
		// Below API 19 nothing changes and the status bar keeps its default look.
		if (Build.VERSION.SDK_INT >= 19) {
			setTranslucentStatus(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.bg_title);
		}
	}

	@TargetApi(19)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			// Sets or clears only the translucent-status bit and leaves the other window flags as
			// they were.
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		// Changes to winParams take effect only after they are written back here.
		win.setAttributes(winParams);
	}

	/**
	 * 处理返回结果中的ResultCode字段 node为true的时候做额外处理数据字符串长度。
	 * showtag为true的时候 结果不成功会Toast显示后台返回message
	 */
	public Boolean handleHttpResult(String responseString, boolean node,boolean showtag) {
		// Returns false for a blank body, for JSON that cannot be parsed or lacks a field, for a
		// ResultCode other than "1000", or, when node is true, for Data that reads "null" or has
		// at most six characters. For example, Data "[]" has length 2, so it fails when node is
		// true and passes when node is false.
		boolean flag = true;
		// This check runs outside the try block, so an exception thrown here is not caught.
		if (TextUtils.isEmpty(responseString.trim())) {
			flag = false;
			return flag;
		}
		try {
			JSONObject jo = new JSONObject(responseString);
			if (!jo.getString("ResultCode").equals("1000")) {
				flag = false;
				if(showtag){
					showToast(jo.getString("Message"));
				}
			} else if ((jo.getString("Data").equalsIgnoreCase("null")
					|| jo.getString("Data").length() <= 6) && node) {
					flag = false;
					if(showtag){
						showToast(jo.getString("Message"));
					}
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}

	public void showServerMessage(String responseString) {
		try {
			JSONObject jo = new JSONObject(responseString);
			showToast(jo.getString("Message"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void showErrorToast(){
		showToast(R.string.common_network_timeout);
	}
	

	
	
	/**
	 * Returns the configured OnekeyShare without showing it; pass it to setShareFrameBtnVisibility
	 * to show it.
	 */
	public OnekeyShare setShareParam(String titleStr,String textStr,String imgUrl,String url,MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener,boolean flag,String storeId,String productId,String rebates,String integ,String type){
		OnekeyShare oks = new OnekeyShare();
		oks.setMyShopActvity(mContext);
		oks.setShareDialogOnClickListener(shareDialogOnClickListener);
		oks.setNotification(R.drawable.ic_launcher,getResources().getString(R.string.app_name));
		oks.setTitle(titleStr);
		oks.setTitleUrl(url);
		oks.setText(textStr);
		oks.setFlag(flag);
		// gif images are not shared; fall back to the app icon
		if (imgUrl == null || TextUtils.isEmpty(imgUrl) || imgUrl.endsWith(".gif")) {
			oks.setImageUrl(HttpContents.PIC_URL_HTTP+"/ic_launcher.png");
		} else {
			oks.setImageUrl(imgUrl);
		}
		oks.setUrl(url);
		oks.setSite(getResources().getString(R.string.app_name));
		oks.setSiteUrl(url);
		oks.setComment("想说点什么");
		oks.setProductId(productId);
		oks.setStoreId(storeId);
		oks.setSilent(false);
		// The "shareAppGoods" caller is set only when a non-empty productId is given; otherwise
		// the caller is left as it was.
		if(productId!=null&&!productId.equals("")){
			oks.setCaller("shareAppGoods");
		}
		oks.setShareType(type);
		oks.setRebate(rebates);
		oks.setIntegral(integ);
		return oks;

	}
	
	public void setShareFrameBtnVisibility(OnekeyShare oks,boolean isBtnCopyInfoHidden,boolean isBtnPreHidden,boolean isBtnEditHidden,boolean isBtnDelHidden){
		oks.setBtnCopyInfoHidden(isBtnCopyInfoHidden);
		oks.setBtnPreHidden(isBtnPreHidden);
		oks.setBtnEditHidden(isBtnEditHidden);
		oks.setBtnDelHidden(isBtnDelHidden);
		// Shows the dialog only after all four button flags are set.
		oks.show(mContext);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {}

	protected void handleShowLoadMore(XListView mXListView,String responseString, int pageIndex) {
		// More pages can load only while pageIndex is below the total page count parsed from the
		// response: pageIndex 2 with 3 total pages turns pull-to-load on, and 3 of 3 turns it off.
		if (pageIndex < HttpHelper.getTotalPage(responseString)) {
			mXListView.setPullLoadEnable(true);
		}else{
			mXListView.setPullLoadEnable(false);
		}
	}
	
	/**
	 * Ends both the pull-to-refresh and load-more states, so it can be called after either kind of
	 * request; it then stamps the current time as the last refresh.
	 */
	public void onLoadEnded(XListView mXListView) {
		LoadingDialog.dismissProgressDialog();
		mXListView.stopRefresh();
		mXListView.stopLoadMore();
		mXListView.setRefreshTime(TimeUtil.getDateTime(System
				.currentTimeMillis()));
	}
	
	
	

	public void turnToWeb(String url,String title) {
		Intent intent = new Intent(mContext, WebActivity_.class);
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("title",title);
		intent.putExtras(data);
		mContext.startActivity(intent);
	}
	
	
	
	public void turnToSearch(Contents.SearchType searchType){
		Intent intent = new Intent(mContext, SearchActivity_.class);
		// The enum goes in as a Serializable extra under "searchType".
		intent.putExtra("searchType", searchType);
		// If a SearchActivity is already in the task, the activities above it are closed so that
		// it comes back to the top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
	
}
