/*
 * Shows a product's customer reviews in four tabs (all, good, middling, bad), each backed by an
 * ExperFragment in a ViewPager. Creation reads the product id and product JSON from the intent and
 * adds the four fragments to the pager, hidden. It then requests the per-type review counts, which
 * fill the tab labels, the satisfaction figure and the progress bars. After a short timer it picks
 * the starting page from the "selected" extra. Paging never creates or destroys fragments: the
 * adapter only shows and hides the four instances held in fields. Each page selection recolors the
 * tabs and asks the matching fragment to load its own list for its review type.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.widget.NumberProgressBar;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 体验列表界面
 */
@SuppressLint("HandlerLeak")
public class ActExperience extends BaseActivity implements ViewPager.OnPageChangeListener,View.OnClickListener {

	/**
	 * Tab labels for all, good, middling and bad reviews; their text gains the review counts once
	 * the count request succeeds.
	 */
	private TextView tabAll, tabLike, tabNoLike, tabGenerally;
	/**
	 * Indicator strips under each tab; the selected one is filled with the title color and the
	 * rest are white.
	 */
	private View vtabAll, vtabLike, vtabNoLike, vtabGenerally;
	private ViewPager vPages;
	/**
	 * The only fragment instances the pager ever shows, one per review type, all created in
	 * initView.
	 */
	private ExperFragment mExperAllFragment, mExperLikeFragment, mExperGenerallyFragment, mExperNoLikeFragment;
	private FragmentTransaction mFragmentTransaction;
	private TabPagerAdapter mTabPagerAdapter;

	/**
	 * Review type codes, passed to each fragment as its "int" argument and to its runHttpData;
	 * each equals the pager position of its tab.
	 */
	private final int TYPE_ALL = 0; // 全部
	private final int TYPE_LIKE = 1; // 好评
	private final int TYPE_GENERALLY = 2; // 中评
	private final int TYPE_NOLIKE = 3; // 差评

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_exper);
		mContext = this;
		// Either extra may be absent; the field then stays null and is still passed on to the
		// request and the fragments.
		Intent intent=getIntent();
		if(intent!=null){
			mProductId=intent.getStringExtra("int");
			mProductJson=intent.getStringExtra("string");
		}
		initView();
	}

	/**
	 * The product id from the "int" extra, set in onCreate.
	 */
	private String mProductId;
	/**
	 * Product JSON from the "string" extra, forwarded only to the all-reviews fragment by the
	 * action button's listener.
	 */
	private String mProductJson;
	/**
	 * Requests the count of reviews per type for mProductId. The loading dialog opens in onStart
	 * and closes in onFinish, and only a response that HttpHelper.isSuccess accepts reaches
	 * onJsonProcessing.
	 */
	public void runHttpData(Context context){
		RequestParams params = new RequestParams();
		params.put("articleid", mProductId);
		HttpHelper.loadHttpData("/ProductServer/Comments/GetCommentType", params, new BaseResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				LoadingDialog.showProgressDialog(context);
			}
			@Override
			public void onSuccess(int responseCode, String responseString) {
				Log.e("HttpHelper", "onSuccess responseString：  " + responseString);
				Log.e("HttpHelper", "onSuccess code：  " + responseCode);
				if(HttpHelper.isSuccess(responseString)){
					onJsonProcessing(responseString);
				}
			}
			@Override
			public void onFailure(int statusCode, String responseString) {
				super.onFailure(statusCode, responseString);
				HttpHelper.httpFailure(context,statusCode,responseString);
				Log.e("HttpHelper", "onFailure responseString：  " + responseString);
				Log.e("HttpHelper", "onFailure code：  " + statusCode);
			}
			public void onFinish() {
				super.onFinish();
				LoadingDialog.dismissProgressDialog();
			};
		});
	}
	/**
	 * Satisfaction label and the three per-type bars, filled from the counts in onJsonProcessing.
	 */
	private TextView tv_satisfied;
	private NumberProgressBar like_bar, generally_bar, nolike_bar;
	/**
	 * Expects "Data" to be an array whose first four entries hold the counts for all, good,
	 * middling and bad reviews, in that order. With fewer entries or a missing "count", a
	 * JSONException is thrown and caught below, and no label or bar changes, since every read
	 * happens before the first setText.
	 */
	private void onJsonProcessing(String responseString) {
		Log.e("onJsonProcessing", "Str：    "+responseString);
		try {
			JSONObject allData=new JSONObject(responseString);
			JSONArray  jsonArray=allData.getJSONArray("Data");
			JSONObject json1=jsonArray.getJSONObject(0);
			JSONObject json2=jsonArray.getJSONObject(1);
			JSONObject json3=jsonArray.getJSONObject(2);
			JSONObject json4=jsonArray.getJSONObject(3);
			int allCount=json1.getInt("count");
			int allLike=json2.getInt("count");
			int allGenerally=json3.getInt("count");
			int allNoLike=json4.getInt("count");
			tabAll.setText(getString(R.string.exper_tab_all)+"\n(" + allCount + ")");
			tabLike.setText(getString(R.string.exper_tab_like) + "\n(" + allLike + ")");
			tabGenerally.setText(getString(R.string.exper_tab_generally) + "\n(" + allGenerally + ")");
			tabNoLike.setText(getString(R.string.exper_tab_nolike) + "\n(" + allNoLike + ")");
			// Guards the divisions; with no reviews, every figure is shown as zero.
			if(allCount!=0){
				// The multiply happens before the divide, so integer division yields a whole percent
				// rather than 0. For example, like 7, generally 2 and all 12 give 900/12 = 75.
				int satisfied=(allGenerally+allLike)*100/allCount;
				tv_satisfied.setText(satisfied+"%\n满意度");
				// Each bar value is a truncated percent, so the three can sum below 100: counts of
				// 1, 1 and 1 out of 3 give 33 each, 99 in total.
				int like=allLike*100/allCount;
				int generally=allGenerally*100/allCount;
				int nolike=allNoLike*100/allCount;
				like_bar.setProgress(like);
				generally_bar.setProgress(generally);
				nolike_bar.setProgress(nolike);
			}else{
				tv_satisfied.setText("0%\n满意度");
				like_bar.setProgress(0);
				generally_bar.setProgress(0);
				nolike_bar.setProgress(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void initView() {
		((TextView) findViewById(R.id.tv_top_title)).setText("商品评价");
		ImageButton back = (ImageButton) findViewById(R.id.iv_top_left);
		back.setVisibility(ImageButton.VISIBLE);
		ImageButton action = (ImageButton) findViewById(R.id.iv_top_right);
		action.setImageResource(R.drawable.ic_create_white_36dp);
		action.setVisibility(View.GONE);

		tv_satisfied=getView(R.id.tv_satisfied);
		like_bar=getView(R.id.like_bar);
		generally_bar=getView(R.id.generally_bar);
		nolike_bar=getView(R.id.nolike_bar);
		tabAll = (TextView) findViewById(R.id.tab_all);
		tabLike = (TextView) findViewById(R.id.tab_like);
		tabGenerally = (TextView) findViewById(R.id.tab_generally);
		tabNoLike = (TextView) findViewById(R.id.tab_nolike);
		vtabAll = findViewById(R.id.v_tab_all);
		vtabLike = findViewById(R.id.v_tab_like);
		vtabGenerally = findViewById(R.id.v_tab_generally);
		vtabNoLike = findViewById(R.id.v_tab_nolike);
		tabAll.setOnClickListener(this);
		tabLike.setOnClickListener(this);
		tabGenerally.setOnClickListener(this);
		tabNoLike.setOnClickListener(this);

		vPages = (ViewPager) findViewById(R.id.vPages);
		mTabPagerAdapter = new TabPagerAdapter();
		vPages.setAdapter(mTabPagerAdapter);
		// Page selections from swipes, tab clicks and initSelPosition all arrive in onPageSelected
		// below.
		vPages.setOnPageChangeListener(this);

		// All four fragments go into the pager's own container and start hidden. The adapter then
		// shows or hides them rather than creating pages. Fragments restored from a saved state
		// are removed first, so the pager holds only these four.
		mFragmentTransaction = getSupportFragmentManager().beginTransaction();
		for (String tag : new String[] {"notpaid", "paid", "ship", "close"}) {
			Fragment restored = getSupportFragmentManager().findFragmentByTag(tag);
			if (restored != null) {
				mFragmentTransaction.remove(restored);
			}
		}
		// Each fragment gets its review type under "int" and the product id under "string" as
		// arguments.
		mExperAllFragment = new ExperFragment();
		Bundle bundleAll = new Bundle();
		bundleAll.putInt("int", TYPE_ALL);
		bundleAll.putString("string",mProductId);
		mExperAllFragment.setArguments(bundleAll);
		mExperLikeFragment = new ExperFragment();
		Bundle bundleLike = new Bundle();
		bundleLike.putInt("int", TYPE_LIKE);
		bundleLike.putString("string",mProductId);
		mExperLikeFragment.setArguments(bundleLike);
		mExperGenerallyFragment = new ExperFragment();
		Bundle bundleGenerally = new Bundle();
		bundleGenerally.putInt("int", TYPE_GENERALLY);
		bundleGenerally.putString("string",mProductId);
		mExperGenerallyFragment.setArguments(bundleGenerally);
		mExperNoLikeFragment = new ExperFragment();
		Bundle bundleNoLike = new Bundle();
		bundleNoLike.putInt("int", TYPE_NOLIKE);
		bundleNoLike.putString("string",mProductId);
		mExperNoLikeFragment.setArguments(bundleNoLike);

		// These tags are what the removal loop above looks up when the activity is recreated.
		mFragmentTransaction.add(R.id.vPages, mExperAllFragment, "notpaid");
		mFragmentTransaction.add(R.id.vPages, mExperLikeFragment, "paid");
		mFragmentTransaction.add(R.id.vPages, mExperGenerallyFragment, "ship");
		mFragmentTransaction.add(R.id.vPages, mExperNoLikeFragment, "close");
		mFragmentTransaction.hide(mExperAllFragment);
		mFragmentTransaction.hide(mExperLikeFragment);
		mFragmentTransaction.hide(mExperGenerallyFragment);
		mFragmentTransaction.hide(mExperNoLikeFragment);
		// Allowing state loss lets the commit go through even after the activity's state was
		// saved; the changes take effect when the main thread next runs pending transactions.
		mFragmentTransaction.commitAllowingStateLoss();

		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithAnim();
			}
		});
		
		// Forwards the product JSON from the intent to the all-reviews fragment's sendExper.
		action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mExperAllFragment.sendExper(mProductJson);
			}
		});

		// The timer triggers the first page selection, which starts that fragment's list request;
		// the count request below runs alongside it.
		startTimer();
		runHttpData(this);
	}

	/**
	 * Message code the timer posts, and the delay in milliseconds before the starting page is
	 * selected.
	 */
	private static int WAITING_TIMEOUT_MESSAGE = 0x01;
	private static long WAITING_TIMEOUT = 50;
	private Timer timer = null;
	/**
	 * Cancels any earlier timer first, so only one selection is pending. The Handler is built here
	 * on the calling UI thread and takes its Looper. The TimerTask, which runs on the Timer's own
	 * background thread, therefore posts a message rather than touching views itself.
	 */
	public void startTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		timer = new Timer();
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == WAITING_TIMEOUT_MESSAGE) {
					initSelPosition();
				}
			}
		};
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = WAITING_TIMEOUT_MESSAGE;
				handler.sendMessage(message);
			}
		};
		timer.schedule(task, WAITING_TIMEOUT);
	}

	/**
	 * Reads the start page from the "selected" extra, 0 when absent.
	 */
	private void initSelPosition() {
		Intent intent = getIntent();
		if (null != intent) {
			int selected = intent.getIntExtra("selected", 0);
			// The pager reports no selection of the page it is already on.
			if (vPages.getCurrentItem() == selected) {
				onPageSelected(selected);
			} else {
				vPages.setCurrentItem(selected);
			}
		}
	}
	
	/**
	 * Pager adapter over the four existing fragments: instead of adding and removing pages, it
	 * batches show and hide calls into one transaction per pager update.
	 */
	private class TabPagerAdapter extends PagerAdapter {

		/**
		 * Opened lazily by the first show or hide of an update and committed in finishUpdate.
		 */
		private FragmentTransaction mCurTransaction = null;

		private final FragmentManager mFragmentManager = getSupportFragmentManager();

		public TabPagerAdapter() {

		}

		/**
		 * Pages leaving the pager's range are hidden, not removed, so a fragment keeps its state
		 * for the next time it is shown.
		 */
		public void destroyItem(View container, int position, Object object) {
			if (mCurTransaction == null)
				mCurTransaction = mFragmentManager.beginTransaction();
			mCurTransaction.hide((Fragment) object);
		}

		/**
		 * executePendingTransactions applies the commit immediately instead of on a later
		 * main-thread pass. Clearing the field makes the next update open a fresh transaction.
		 */
		public void finishUpdate(View container) {
			if (mCurTransaction != null) {
				mCurTransaction.commitAllowingStateLoss();
				mCurTransaction = null;
				mFragmentManager.executePendingTransactions();
			}
		}

		/**
		 * Fixed at four, matching the positions getFragment accepts.
		 */
		public int getCount() {
			return 4;
		}

		public Object instantiateItem(View container, int position) {
			if (mCurTransaction == null)
				mCurTransaction = mFragmentManager.beginTransaction();
			Fragment f = this.getFragment(position);
			mCurTransaction.show(f);
			return f;
		}

		/**
		 * Maps positions 0 to 3 to the all, good, middling and bad fragments; any other position
		 * throws.
		 */
		private Fragment getFragment(int position) {
			ExperFragment fragment;
			if (position == 0) {
				fragment = mExperAllFragment;
			} else if (position == 1) {
				fragment = mExperLikeFragment;
			} else if (position == 2) {
				fragment = mExperGenerallyFragment;
			} else if (position == 3) {
				fragment = mExperNoLikeFragment;
			} else {
				throw new IllegalArgumentException("position: " + position);
			}
			return fragment;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page matches when its view is the fragment's root view; the fragments were added
			// with the pager as their container, so those views already sit inside it.
			return ((Fragment) object).getView() == view;
		}

	}

	@Override
	public void onClick(View v) {
		// Tab clicks only move the pager; highlighting and loading follow from onPageSelected,
		// which the pager calls when the page changes.
		switch (v.getId()) {
		case R.id.tab_all:
			vPages.setCurrentItem(0);
			break;
		case R.id.tab_like:
			vPages.setCurrentItem(1);
			break;
		case R.id.tab_generally:
			vPages.setCurrentItem(2);
			break;
		case R.id.tab_nolike:
			vPages.setCurrentItem(3);
			break;
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int position) {
		// Resets every tab to dark text and a white strip before the selected one is colored.
		clearSelBg();
		if (position == 0) {
			tabAll.setTextColor(getResources().getColor(R.color.bg_title));
			vtabAll.setBackgroundColor(getResources().getColor(R.color.bg_title));
			// Every selection, including a return to a tab already visited, calls the fragment's
			// runHttpData again.
			mExperAllFragment.runHttpData(TYPE_ALL);
		} else if (position == 1) {
			tabLike.setTextColor(getResources().getColor(R.color.bg_title));
			vtabLike.setBackgroundColor(getResources().getColor(R.color.bg_title));
			mExperLikeFragment.runHttpData(TYPE_LIKE);
		} else if (position == 2) {
			tabGenerally.setTextColor(getResources().getColor(R.color.bg_title));
			vtabGenerally.setBackgroundColor(getResources().getColor(R.color.bg_title));
			mExperGenerallyFragment.runHttpData(TYPE_GENERALLY);
		} else if (position == 3) {
			tabNoLike.setTextColor(getResources().getColor(R.color.bg_title));
			vtabNoLike.setBackgroundColor(getResources().getColor(R.color.bg_title));
			mExperNoLikeFragment.runHttpData(TYPE_NOLIKE);
		}
	}
	
	private void clearSelBg() {
		tabAll.setTextColor(getResources().getColor(android.R.color.background_dark));
		tabLike.setTextColor(getResources().getColor(android.R.color.background_dark));
		tabGenerally.setTextColor(getResources().getColor(android.R.color.background_dark));
		tabNoLike.setTextColor(getResources().getColor(android.R.color.background_dark));
		vtabAll.setBackgroundColor(getResources().getColor(R.color.white));
		vtabLike.setBackgroundColor(getResources().getColor(R.color.white));
		vtabGenerally.setBackgroundColor(getResources().getColor(R.color.white));
		vtabNoLike.setBackgroundColor(getResources().getColor(R.color.white));
	}

	@Override
	protected void onDestroy() {
		// The timer is created by startTimer, which onCreate reaches through initView. Cancelling
		// it drops the pending selection if the screen closes within the delay.
		timer.cancel();
		super.onDestroy();
	}

	@Override
	protected void onAfterView() {

	}

}
