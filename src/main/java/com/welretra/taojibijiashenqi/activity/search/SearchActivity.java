/*
 * Lets the user search goods or shops by keyword and keeps a separate history for each type in
 * shared preferences, stored as a JSON array of objects holding "search_history_keyword". The type
 * comes from the launching intent and can be changed through a drop-down popup. It decides which
 * history key is read, shown, cleared or added to. A search from the top-bar button or the
 * keyboard's search action opens the goods or shop result screen and then records the keyword, and
 * tapping a history row runs that search again. The list is reloaded in onResume, so keywords
 * added during a search appear on return.
 */
package com.welretra.taojibijiashenqi.activity.search;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.Contents;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.adapter.SearchHistoryAdapter;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
@EActivity(R.layout.activity_search)
public class SearchActivity extends BaseActivity {

	@ViewById
	Button btn_search_history_clean;

	@ViewById
	XListView mXListView;

	SearchHistoryAdapter mAdapter;
	/**
	 * Cached copies of the stored histories; each load replaces them, and the adapter shows the
	 * one for the current type.
	 */
	JSONArray mJsonArrayGoods = new JSONArray();
	JSONArray mJsonArrayShop = new JSONArray();

	/**
	 * 查询类型，商品或店铺
	 */
	private Contents.SearchType mSearchType = Contents.SearchType.GOODS;
	/**
	 * Created on the first open of the type selector and reused after that.
	 */
	private PopupWindow popupWindow;

	@Override
	@AfterViews
	protected void onAfterView() {
		// initTopView must run before initData because it reads the search type that
		// handleSeachType switches on, and initView must run before it because the loaders use
		// mAdapter.
		mContext = this;
		initTopView();
		initView();
		initData();
		initEvent();
	}

	/**
	 * 清除历史
	 */
	@Click
	void btn_search_history_clean() {
		// Removing the key and then reloading sends the loader down its empty branch, which clears
		// the list and hides this button.
		switch (mSearchType) {
			case GOODS:
				SharedPreferencesUtil.getInstance(mContext).removePreference("search_history_goods");
				getJsonArrayGoods();
				break;
			case SHOP:
				SharedPreferencesUtil.getInstance(mContext).removePreference("search_history_shop");
				getJsonArrayShop();
				break;
		}
	}

	private void initData() {
		handleSeachType();
	}

	@Override
	protected void onResume() {
		super.onResume();
		switch (mSearchType) {
			case GOODS:
				getJsonArrayGoods();
				break;
			case SHOP:
				getJsonArrayShop();
				break;
		}
	}

	public void getJsonArrayShop() {
		// A missing key gives null, which takes the same branch as an empty string.
		String shopJsonStr = SharedPreferencesUtil.getInstance(mContext).getStringValue("search_history_shop", null);
		if (!TextUtils.isEmpty(shopJsonStr)) {
			try {
				mJsonArrayShop = new JSONArray(shopJsonStr);
				btn_search_history_clean.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			mJsonArrayShop = new JSONArray();
			btn_search_history_clean.setVisibility(View.GONE);
		}
		mAdapter.setData(mJsonArrayShop);
		mAdapter.notifyDataSetChanged();
	}

	public void getJsonArrayGoods() {
		String goodsJsonStr = SharedPreferencesUtil.getInstance(mContext).getStringValue("search_history_goods", null);
		if (!TextUtils.isEmpty(goodsJsonStr)) {
			try {
				mJsonArrayGoods = new JSONArray(goodsJsonStr);
				btn_search_history_clean.setVisibility(View.VISIBLE);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			mJsonArrayGoods = new JSONArray();
			btn_search_history_clean.setVisibility(View.GONE);
		}
		mAdapter.setData(mJsonArrayGoods);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Appends the keyword to stored goods history, oldest first. The duplicate check looks for the
	 * whole entry in the stored JSON text.
	 */
	public void addGoodsKeyword(String keyWord) {
		try {
			String goodsJsonStr = SharedPreferencesUtil.getInstance(mContext).getStringValue("search_history_goods", null);
			if (!TextUtils.isEmpty(goodsJsonStr)) {
				mJsonArrayGoods = new JSONArray(goodsJsonStr);
				//如果已经存在就不存了
				if (!goodsJsonStr.contains(new JSONObject().put("search_history_keyword", keyWord).toString())) {
					//放到最后面
					mJsonArrayGoods.put(mJsonArrayGoods.length(), new JSONObject().put("search_history_keyword", keyWord));
				}
			} else {
				// With no stored text, the keyword is written at index 0 of the cached array and
				// replaces any element already there.
				mJsonArrayGoods.put(0, new JSONObject().put("search_history_keyword", keyWord));
			}
			// The whole array is written back even when the keyword was already present.
			SharedPreferencesUtil.getInstance(mContext).putStringValue("search_history_goods", mJsonArrayGoods.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addShopKeyword(String keyWord) {
		try {
			String shopJsonStr = SharedPreferencesUtil.getInstance(mContext).getStringValue("search_history_shop", null);
			if (!TextUtils.isEmpty(shopJsonStr)) {
				mJsonArrayShop = new JSONArray(shopJsonStr);
				//如果已经存在就不存了
				if (!shopJsonStr.contains(new JSONObject().put("search_history_keyword", keyWord).toString())) {
					//放到最后面
					mJsonArrayShop.put(mJsonArrayShop.length(), new JSONObject().put("search_history_keyword", keyWord));
				}

			} else {
				mJsonArrayShop.put(0, new JSONObject().put("search_history_keyword", keyWord));
			}
			SharedPreferencesUtil.getInstance(mContext).putStringValue("search_history_shop", mJsonArrayShop.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		// Pull-to-refresh and load-more are both off, so the list only ever shows stored history.
		mXListView.setPullLoadEnable(false);
		mXListView.setPullRefreshEnable(false);
		// The adapter starts with the goods array, and handleSeachType then loads the one that
		// matches the type.
		mAdapter = new SearchHistoryAdapter(mContext, mJsonArrayGoods);
		mXListView.setAdapter(mAdapter);
	}

	private void initEvent() {
		et_seacrh_keyword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
			    KeyEvent event) {
				// The IME search action searches like the top-bar search button.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchKeyword();
					return true;
				}
				return false;
			}
		});
		// Row taps are handled by this activity's onItemClick.
		mXListView.setOnItemClickListener(this);
	}

	private void initTopView() {
		// The intent must carry a SearchType extra; without it mSearchType is null and the switch
		// statements on it throw a NullPointerException.
		mSearchType = (Contents.SearchType) getIntent().getSerializableExtra("searchType");
		setTopView(getString(R.string.tab_home), R.drawable.top_back,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onFinish();
					}

				}, R.drawable.top_search, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						searchKeyword();
					}
				});
		// The title is hidden and the search bar is shown in its place, and tapping the type label
		// opens the popup through onClick.
		tv_top_title.setVisibility(View.GONE);
		ll_search.setVisibility(View.VISIBLE);
		tv_search_type.setOnClickListener(this);
	}

	/**
	 * 处理查询类型
	 */
	private void handleSeachType() {
		switch (mSearchType) {
			case GOODS:
				tv_search_type.setText(R.string.search_type_goods);
				et_seacrh_keyword.setHint(R.string.home_search_hint_goods);
				getJsonArrayGoods();
				break;
			case SHOP:
				tv_search_type.setText(R.string.search_type_shop);
				et_seacrh_keyword.setHint(R.string.home_search_hint_shop);
				getJsonArrayShop();
				break;
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
			// Choosing a type updates the label, hint and list together and closes the popup,
			// which exists by then because these views live only inside it.
			case R.id.tv_search_type_goods:
				mSearchType = Contents.SearchType.GOODS;
				tv_search_type.setText(R.string.search_type_goods);
				et_seacrh_keyword.setHint(R.string.home_search_hint_goods);
				popupWindow.dismiss();
				getJsonArrayGoods();
				break;
			case R.id.tv_search_type_shop:
				mSearchType = Contents.SearchType.SHOP;
				tv_search_type.setText(R.string.search_type_shop);
				et_seacrh_keyword.setHint(R.string.home_search_hint_shop);
				popupWindow.dismiss();
				getJsonArrayShop();
				break;
			case R.id.tv_search_type:
				showPopWindow();
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		switch (parent.getId()) {
			case R.id.mXListView:
				try {
					switch (mSearchType) {
						case GOODS:
							// The row position maps to array index length - position + 1; for
							// example, with 5 entries, position 2 reads index 4. An index outside
							// the array throws JSONException, which is caught, so that tap does
							// nothing.
							searchGoods(mJsonArrayGoods.getJSONObject(mJsonArrayGoods.length() - position + 1).getString("search_history_keyword"));
							break;
						case SHOP:
							searchShop(mJsonArrayShop.getJSONObject(mJsonArrayShop.length() - position + 1).getString("search_history_keyword"));
							break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
		}
	}

	@SuppressWarnings("deprecation")
	private void showPopWindow() {
		if (popupWindow == null) {
			View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_search_type, null);
			contentView.findViewById(R.id.tv_search_type_goods).setOnClickListener(this);
			contentView.findViewById(R.id.tv_search_type_shop).setOnClickListener(this);
			// The width is 80 dp converted to pixels, and the height wraps the content.
			popupWindow = new PopupWindow(contentView, ZteUtil.dip2px(mContext, 80), ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			// A background drawable is set so that touches outside the popup dismiss it.
			popupWindow.setBackgroundDrawable(new ColorDrawable(0));
			popupWindow.setOutsideTouchable(true);
		}
		popupWindow.showAsDropDown(ll_search, 0, 0);
	}

	/**
	 * 搜索关键字
	 */
	private void searchKeyword() {
		// Trimming makes input of only whitespace count as empty, so it only shows the hint toast.
		String keyWord = et_seacrh_keyword.getText().toString().trim();
		turnToSearchResultActivity(keyWord);
	}

	/**
	 * 进入到搜索结果界面
	 */
	private void turnToSearchResultActivity(String keyWord) {
		if (TextUtils.isEmpty(keyWord)) {
			showToast(R.string.search_hit);
		} else {
			switch (mSearchType) {
				case GOODS:
					// The result screen is opened before the keyword is stored, and the history is
					// reloaded in onResume on return.
					searchGoods(keyWord);
					addGoodsKeyword(keyWord);
					break;
				case SHOP:
					searchShop(keyWord);
					addShopKeyword(keyWord);
					break;
			}
		}
	}

	private void searchShop(String keyWord) {
		// Both result screens receive the keyword under the "keyWord" extra.
		Intent intent = new Intent(mContext, SearchShopResultActivity_.class);
		intent.putExtra("keyWord", keyWord);
		startActivity(intent);
	}

	private void searchGoods(String keyWord) {
		Intent intent = new Intent(mContext, SearchResultActivity_.class);
		intent.putExtra("keyWord", keyWord);
		startActivity(intent);
	}
}
