/*
 * Hosts the app's four bottom tabs and starts app-wide services. After views are injected,
 * onAfterView sets mContext, builds one tab for each entry of the three parallel arrays, and then
 * runs the daily update check and starts JPush and ShareSDK. The lifecycle callbacks report to
 * Baidu StatService and resume or stop push. The back key asks for confirmation before calling
 * application.exitApp(), and setIndex lets other code switch tabs using the INDEX_ constants.
 */
package com.welretra.taojibijiashenqi.activity;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.sharesdk.framework.ShareSDK;

import com.baidu.mobstat.StatService;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.home.HomeFragment_;
import com.welretra.taojibijiashenqi.activity.myinfo.MyInfoFragment_;
import com.welretra.taojibijiashenqi.activity.search.SearchFragment_;
import com.welretra.taojibijiashenqi.activity.shoppingcart.ShoppingCartFragment_;
import com.welretra.taojibijiashenqi.dialog.CommonTipDialog;
import com.welretra.taojibijiashenqi.update.UpdateOperation;
import com.welretra.taojibijiashenqi.widget.FragmentTabHost2;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 首页
 */
@EActivity(R.layout.activity_main)
public class MainActivity extends BaseActivity {
	
	private static final String TAG = "MainActivity";

    /**首页*/
    public static final int INDEX_HOME 	   = 0;
    /**搜索*/
    public static final int INDEX_SEARCH   = 1;
    /**购物车*/
    public static final int INDEX_SHOPPING_CART   = 2;
    /**我的*/
    public static final int INDEX_MYINFO   = 3;
    
    @App
    MyApplication application;
    
    @ViewById(android.R.id.tabhost)
    FragmentTabHost2 mTabHost;
    
    /**
     * These three arrays are parallel: index i gives tab i's fragment, icon and title, so they
     * must keep the same length and order. The INDEX_ constants must match these positions; for
     * example, setIndex(INDEX_SHOPPING_CART) with value 2 selects ShoppingCartFragment_.
     */
    private Class<?> mFragments[] = new Class<?>[]{HomeFragment_.class, SearchFragment_.class, ShoppingCartFragment_.class, MyInfoFragment_.class};
    private int mDrawables[] = new int[] {R.drawable.bg_tab_home, R.drawable.bg_tab_sarch, R.drawable.bg_tab_shoppingcart, R.drawable.bg_tab_myinfo};
    private int mTabTitles[] = new int[] {R.string.tab_home, R.string.tab_search, R.string.tab_shoppingcart, R.string.tab_myinfo};
    
    @AfterViews
	@Override
	protected void onAfterView() {
    	Log.i(TAG, "onAfterView");
    	//设置上下文
    	mContext = MainActivity.this;
		// mContext is assigned just above, before initView runs, because initView calls
		// mContext.getString and getBottomView inflates its layout with it.
		initView();
		initData();
	}
	
	private void initData() {
		UpdateOperation updateOperation = new UpdateOperation(mContext);
		updateOperation.checkUpdateOnceADay();
		JPushInterface.setDebugMode(true);  
		// 初始化推送服务    
		JPushInterface.init(getApplicationContext());  
		ShareSDK.initSDK(mContext);
	}

	protected void onResume() {
		StatService.onResume(this);
        super.onResume();
        JPushInterface.resumePush(getApplicationContext());
        
    }
	protected void onPause() {
		StatService.onPause(this);
		super.onPause();
	}
	
	
	/**
	 * 设置底部栏
	 */
	private void initView() {
 		// setup must come before any addTab call; it binds the host to the support fragment
 		// manager and to the container R.id.realtabcontent.
 		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
 		//去掉分割线
 		mTabHost.getTabWidget().setDividerDrawable(null);
 		for (int i = 0; i < mFragments.length; i++) {
            // The localized title string also serves as the tab's tag, and each indicator is a
            // separate view inflated by getBottomView(i).
            mTabHost.addTab(mTabHost.newTabSpec(mContext.getString(mTabTitles[i])).setIndicator(getBottomView(i)), mFragments[i], null);
        }
		
 		// The login state is only written to the log here; nothing in this class acts on it.
 		Log.i(TAG, "isLogin = " + application.isLogin(mContext));
		
	}

	/**
	 * 获取底部栏布局
	 * @param i 数据下标
	 * @return 获取底部栏布局
	 */
	private View getBottomView(int i) {
		View view = View.inflate(mContext, R.layout.item_tab_main, null);

		ImageView iv_tab = (ImageView) view.findViewById(R.id.iv_tab);
		TextView tv_tab = (TextView) view.findViewById(R.id.tv_tab);
		
		iv_tab.setBackgroundResource(mDrawables[i]);
		tv_tab.setText(mTabTitles[i]);
		
		return view;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//清空资源
		mTabHost = null;
		// Pairs with resumePush in onResume. Push is stopped only when the activity is destroyed,
		// not when it is paused.
		JPushInterface.stopPush(getApplicationContext());
	}

	/**
	 * mTabHost is set to null in onDestroy, so a call that arrives after destruction does nothing
	 * instead of throwing.
	 */
	public void setIndex(int index) {
		if(mTabHost != null)
			mTabHost.setCurrentTab(index);
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the loading dialog is showing. super.onBackPressed is never
		// called, so the back key alone never closes this screen; the app exits only through the
		// dialog's positive button.
		if(!LoadingDialog.isShowing()) {
			showExitAppDialog();
		}
	}
	
	/**
	 * 退出应用
	 */
	private void showExitAppDialog() {
		final CommonTipDialog mExitAppDialog = new CommonTipDialog(mContext);
		mExitAppDialog.setContainHeadVisi(View.GONE);
		mExitAppDialog.setOneContentViewVisi(View.VISIBLE);
		mExitAppDialog.setOneContentViewText(mContext.getString(R.string.settings_exit_tip));
		mExitAppDialog.setNegativeBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mExitAppDialog.dismiss();
			}
		});
		mExitAppDialog.setPositiveBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				application.exitApp();
				mExitAppDialog.dismiss();
			}
		});
		mExitAppDialog.show();
	}
}
