/*
 * Builds the home list: a banner slider as the header, then today's recommended products and score
 * products, both rendered by HomeAdapter. onAfterViews runs setup in a fixed order. initView must
 * come before initData, because the response callbacks use mAdapter and mSliderLayout. initData
 * fires three independent requests, and each response ends the list's loading state and swaps in
 * its own JSONArray. Pull-to-refresh clears loadMore and reloads everything. Load-more sets
 * loadMore and fetches only the next recommendation page, which is appended. pageIndex and
 * loadMore are shared between those triggers and the async callbacks.
 */
package com.welretra.taojibijiashenqi.activity.home;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseFragment;
import com.welretra.taojibijiashenqi.Contents.SearchType;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.GoodsDetailActivity_;
import com.welretra.taojibijiashenqi.activity.MapNetActivity;
import com.welretra.taojibijiashenqi.activity.WebActivity_;
import com.welretra.taojibijiashenqi.adapter.HomeAdapter;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.androidimageslider.BaseSliderView;
import com.welretra.taojibijiashenqi.widget.androidimageslider.BaseSliderView.OnSliderClickListener;
import com.welretra.taojibijiashenqi.widget.androidimageslider.BaseSliderView.ScaleType;
import com.welretra.taojibijiashenqi.widget.androidimageslider.DefaultSliderView;
import com.welretra.taojibijiashenqi.widget.androidimageslider.DescriptionAnimation;
import com.welretra.taojibijiashenqi.widget.androidimageslider.SliderLayout;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView.IXListViewListener;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
@EFragment(R.layout.fragment_home)
public class HomeFragment extends BaseFragment implements IXListViewListener, OnScrollListener {

	private final String TAG = "HomeFragment";

	@App
	MyApplication application;
	@ViewById
	XListView mXListView;

	private SliderLayout mSliderLayout;
	private PopupWindow popupWindow;
	private HomeAdapter mAdapter;
	/**
	 * Each array is replaced wholesale by its request callback and then handed to the slider or
	 * adapter.
	 */
	private JSONArray mJsonArrayBanner = new JSONArray();
	private JSONArray mJsonArrayPhone = new JSONArray();
	private JSONArray mJsonArrayIntegral = new JSONArray();
	/**
	 * Selects replace mode (false) or append mode (true) for the recommendation response; set by
	 * onRefresh and onLoadMore.
	 */
	private boolean loadMore = false;
	/**
	 * Advanced before a load-more request and rolled back if that request fails, so a failed page
	 * is retried next time.
	 */
	private int pageIndex = 1;
	private int pageSize = 15;
	
	@ViewById
	ImageView iv_home_top;

	@Click
	void iv_home_top() {
		// setSelection(0) moves to list position 0, which is the slider header.
		mXListView.scrollTo(0, 0);
		mXListView.setSelection(0);
	}

	@AfterViews
	@Override
	protected void onAfterViews() {
		mContext = getActivity();
		initTopView();
		initView();
		initData();
		initEvent();
	}

	private void initTopView() {
		setTopView(getString(R.string.tab_home), R.drawable.top_location, new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening the map requires both no fast double tap and a passing login check.
				if (!ZteUtil.isFastDoubleClick() && application.onCheckLogin(mContext)) {
					turnToActivity(MapNetActivity.class);
				}
			}
		}, R.drawable.top_search, new OnClickListener() {

			@Override
			public void onClick(View v) {
				turnToSearch(SearchType.GOODS);
			}
		});
		tv_top_title.setVisibility(View.GONE);
		et_top_title.setVisibility(View.VISIBLE);
		et_top_title.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only ACTION_DOWN opens search, and returning true consumes the touch, so the
				// field acts as a button here.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					turnToSearch(SearchType.GOODS);
					return true;
				}
				return false;
			}
		});
	}

	private void initEvent() {
		mXListView.setXListViewListener(this);
		mXListView.setOnScrollListener(this);
		tv_right_title.setOnClickListener(this);
	}

	private void initView() {
		// The list starts with pull-to-load off.
		mXListView.setPullLoadEnable(false);
		mAdapter = new HomeAdapter(this, mJsonArrayPhone, mJsonArrayIntegral);
		mXListView.setAdapter(mAdapter);

		View sliderLayout = LayoutInflater.from(mContext).inflate(R.layout.slid_layout, null);
		initSliderView(sliderLayout);
		mXListView.addHeaderView(sliderLayout);
	}

	private void initSliderView(View view) {
		// Configures the slider once per view; onDestroyView nulls it so a recreated view binds to
		// its new layout.
		if (mSliderLayout == null) {
			mSliderLayout = (SliderLayout) view.findViewById(R.id.slider);
			mSliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
			mSliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);
			mSliderLayout.setCustomAnimation(new DescriptionAnimation());
			// Each slide stays for 4000 ms.
			mSliderLayout.setDuration(4000L);
		}
	}

	private void initSliderValus() {
		// Old slides are removed first so a refresh does not stack duplicate banners.
		mSliderLayout.removeAllSliders();
		try {
			int size = mJsonArrayBanner.length();
			for (int i = 0; i < size; i++) {
				// json is final so each slide's click listener reads its own banner entry.
				final JSONObject json = (JSONObject) mJsonArrayBanner.get(i);
				DefaultSliderView defaultSliderView = new DefaultSliderView(mContext);
				String imgUrl = json.getString("activityImage");
				String name = json.getString("activityName");
				Log.e("sliderLayout", "imgUrl：" + imgUrl);
				Log.e("sliderLayout", "name：" + name);
				defaultSliderView.description(name).image(imgUrl).setScaleType(ScaleType.CenterCrop)
						.setOnSliderClickListener(new OnSliderClickListener() {
							@Override
							public void onSliderClick(BaseSliderView slider) {
								try {
									String type = json.getString("secondType");
									// A secondType of "0" opens activityUrl in the web screen, and
									// "3" opens goods detail for productID. Any other value does
									// nothing, and missing fields are only logged.
									if(type.equals("0")){
										Intent intent = new Intent(mContext, WebActivity_.class);
										Bundle mBundle = new Bundle();
										mBundle.putString("url", json.getString("activityUrl"));
										mBundle.putString("title", getString(R.string.app_name));
										intent.putExtras(mBundle);
										mContext.startActivity(intent);
									}else if(type.equals("3")){
										Intent intent = new Intent(mContext, GoodsDetailActivity_.class);
										intent.putExtra("id",json.getString("productID"));
										startActivity(intent);
									}
									
								} catch (Exception e) {
									Log.e(TAG, e.toString());
								}
							}
						});
				mSliderLayout.addSlider(defaultSliderView);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
	}

	private void initData() {
		LoadingDialog.showProgressDialog(mContext);
        loadBanner();
		loadMorePhoneRecommend();
		loadIntegralRecommend();
	}

	private void loadMorePhoneRecommend() {
		// With loadMore true and pageIndex 1, the request asks for page 2; a refresh resets to
		// page 1.
		if (loadMore) {
			pageIndex++;
			loadTodayPhoneRecommend();
		} else {
			pageIndex = 1;
			loadTodayPhoneRecommend();
		}
	}
	
	private void loadIntegralRecommend() {
		RequestParams params = new RequestParams();
		// Score products are always the first page of 10, with no paging.
		params.put("pageindex", 1);
		params.put("pagesize", 10);
		HttpHelper.loadHttpData("/ProductServer/Product/GetScoreProducts", params, new BaseResponseHandler() {
			@Override
			public void onSuccess(int requestCode, String responseString) {
				// The loading state is ended first, whatever the result.
				onLoadEnded(mXListView);
				Log.i(TAG, "GetScoreProducts responseString = " + responseString);
				if (handleHttpResult(responseString, true, false)) {
					try {
						mJsonArrayIntegral = new JSONArray(HttpHelper.getData(responseString));
						mAdapter.setJsonArrayIntegral(mJsonArrayIntegral);
						mAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						/**在此处设置，忽略接口有问题，这样不影响下面的逻辑**/
						onLoadEnded(mXListView);
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int requestCode, String responseString) {
				onLoadEnded(mXListView);
				HttpHelper.httpFailure(mContext, requestCode, responseString);
			}
		});
	}

	private void loadTodayPhoneRecommend() {
		RequestParams params = new RequestParams();
		params.put("pageindex", pageIndex);
		params.put("pagesize", pageSize);
		HttpHelper.loadHttpDataTokenNull("/ProductServer/Product/TodayRecommed", params, new BaseResponseHandler() {
			@Override
			public void onSuccess(int requestCode, String responseString) {
				onLoadEnded(mXListView);
				Log.i(TAG, "TodayRecommed responseString = " + responseString);
				// On an accepted result, handleShowLoadMore is given the current page before the
				// list is updated.
				if (handleHttpResult(responseString, true, true)) {
					handleShowLoadMore(mXListView, responseString, pageIndex);
					try {
						if (!loadMore) {
							mJsonArrayPhone = new JSONArray(HttpHelper.getData(responseString));
						} else {
							// Append mode mutates the adapter's current array in place, with index
							// starting at its length, so put(index) adds to the end.
							JSONArray oldJsonArray = mAdapter.getJsonArrayPhone();
							JSONArray newJsonArray = new JSONArray(HttpHelper.getData(responseString));
							int index = oldJsonArray.length();
							for (int i = 0; i < newJsonArray.length(); i++) {
								// 避免重复商品
								if (!oldJsonArray.toString().contains(newJsonArray.getJSONObject(i).toString())) {
									oldJsonArray.put(index, newJsonArray.getJSONObject(i));
									index++;
								}
							}
							mJsonArrayPhone = oldJsonArray;
						}
						mAdapter.setJsonArrayPhone(mJsonArrayPhone);
						mAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						/**在此处设置，忽略接口有问题，这样不影响下面的逻辑**/
						onLoadEnded(mXListView);
						e.printStackTrace();
					}
				} else if(pageIndex > 1) {
					pageIndex--;
				}
			}

			@Override
			public void onFailure(int requestCode, String responseString) {
				onLoadEnded(mXListView);
				// An HTTP failure gets the same rollback as a rejected result.
				if(pageIndex > 1) {
					pageIndex--;
				}
				HttpHelper.httpFailure(mContext, requestCode, responseString);
			}
		});
	}

	private void loadBanner() {
		// The banner request takes no parameters, and its data rebuilds the slider through
		// initSliderValus.
		HttpHelper.loadHttpData("/ProductServer/Artivities/GainAdvertisementList", new BaseResponseHandler() {
			@Override
			public void onSuccess(int requestCode, String responseString) {
				Log.i(TAG, "GainAdvertisementList responseString = " + responseString);
				onLoadEnded(mXListView);
				if (handleHttpResult(responseString, true, true)) {
					try {
						mJsonArrayBanner = new JSONArray(HttpHelper.getData(responseString));
						initSliderValus();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int requestCode, String responseString) {
				HttpHelper.httpFailure(mContext, requestCode, responseString);
				onLoadEnded(mXListView);
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);

		try {
			// Integral rows carry their product id under the getJsonKey2 tag and phone rows under
			// getJsonKey1. A missing or non-String tag is caught and only printed.
			switch (v.getId()) {
			case R.id.rl_goods_integral:
			case R.id.btn_home_integral_buy:
				turnToGoodsDeatil((String) v.getTag(R.string.getJsonKey2));
				break;
			case R.id.rl_goods:
			case R.id.btn_home_phone_buy:
				turnToGoodsDeatil((String) v.getTag(R.string.getJsonKey1));
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		mSliderLayout = null;
	}

	@Override
	public void onRefresh() {
		// A refresh replaces the recommendations from page 1 and also refetches the banners and
		// score products.
		loadMore = false;
		initData();
	}

	@Override
	public void onLoadMore() {
		// Load-more touches only the recommendation list.
		loadMore = true;
		loadMorePhoneRecommend();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// The header counts as position 0, so the top button appears once the header and four rows
		// have scrolled past.
		if (firstVisibleItem >= 5) {
			iv_home_top.setVisibility(View.VISIBLE);
		} else {
			iv_home_top.setVisibility(View.GONE);
		}
	}

}
