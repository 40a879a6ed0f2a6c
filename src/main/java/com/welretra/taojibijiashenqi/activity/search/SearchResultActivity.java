/*
 * Shows paged product search results for a keyword or, when no keyword is passed in the intent,
 * for a phone brand id, loaded from the search server with sort order, price range, city, color
 * and memory-unit filters plus the device position once known. Each sort or filter change resets
 * pageIndex to 1 and calls initValue, which either starts location (whose callback then loads) or
 * loads at once; pull-up load-more advances pageIndex and appends rows not already shown. Each
 * successful response also supplies the color and unit lists behind the two phone-filter popups,
 * so the filter bar is rebuilt from the latest page.
 */
package com.welretra.taojibijiashenqi.activity.search;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.baidu.location.BDLocation;
import com.welretra.taojibijiashenqi.BaseLocationActivity;
import com.welretra.taojibijiashenqi.Contents;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.adapter.SearchPhoneAdapter;
import com.welretra.taojibijiashenqi.adapter.SearchResultAdapter;
import com.welretra.taojibijiashenqi.http.HttpContents;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the list's load-more listener and, through the base class, as click and item-click
 * listener for popup views and grids, dispatching on view id in onClick and onItemClick.
 */
@SuppressLint("InflateParams")
@EActivity(R.layout.activity_search_result)
public class SearchResultActivity extends BaseLocationActivity implements XListView.IXListViewListener {

	@ViewById
	XListView mXListView;
	
	@ViewById
	LinearLayout ll_search_fliter,
			ll_general, ll_price, ll_new, ll_phone_filter,ll_sort;
	@ViewById
	ImageView iv_default, iv_price, iv_new,iv_search_fliter;
	@ViewById
	Button btn_search_phone_color, btn_search_phone_memory;

	@ViewById
    TextView tv_default, tv_new, tv_price, tv_empty,tv_search_fliter;
	
	String topViewTitle;

	protected String TAG = "SearchResultActivity";

	/**
	 * Active sort tab: -1 none yet, 0 general, 1 price, 2 the ll_new tab, 3 the filter tab;
	 * reflashTextView styles by it and ll_price and handleFilterClick toggle direction only when
	 * it already matches.
	 */
	int index = -1;
	int type = 1;
	int sort = 0;
	/**
	 * One-based page number; raised before a load-more request and lowered again when that request
	 * fails or is rejected, so the next load-more asks for the same page.
	 */
	int pageIndex = 1;
	int pageSize = 20;
	/**
	 * Both are sent as-is; sortType takes SEARCH_ASC or SEARCH_DESC, orderBy takes one of the
	 * order constants below.
	 */
	String sortType = SEARCH_ASC;
	String orderBy = SEARCH_DEFAULT;
	String keyWord = "";
	private String phoneBrandName = "";
	private String phoneBrandId = "";

	/**
	 * Rows currently shown: replaced by a fresh load, grown by load-more.
	 */
	private JSONArray mJsonArray = new JSONArray();
	private SearchResultAdapter mAdapter;
	
	/**
	 * SEARCH_ASC and SEARCH_DEFAULT share the same string but travel in different parameters,
	 * sortType and orderBy.
	 */
	static String SEARCH_ASC = "1";
	static String SEARCH_DESC = "0";
	static String SEARCH_DEFAULT = "1";
	static String SEARCH_PRICE = "2";
	static String SEARCH_DISTANCE = "3";
	static String SEARCH_SALE = "4";
	
	/**
	 * Set by initValue and read by the success handler to choose between replacing the list and
	 * appending to it.
	 */
	private boolean mLoadMore = false;

    /**
     * Whether the city grid in the filter popup is expanded; flipped by ib_expand.
     */
    private boolean mCitysShow = false;
    private TextView tv_search_filter_address;
    /**
     * mCurrentCityName comes from the last location fix; mChooseCityName is the popup's pending
     * choice and only takes effect when confirm copies it into mCityName.
     */
    private String mCurrentCityName;
    private String mChooseCityName;
    private TextView tv_city;
    private GridView gv_citys;
	private String[] mCityNameArray = {"云南省", "版纳", "临沧", "保山", "楚雄", "红河", "大理", "德宏", "迪庆", "昆明", "丽江", "怒江", "普洱", "曲靖", "文山", "玉溪", "昭通"};
	
	/**
	 * Zero means no fix yet; hasLocationSuccess needs both to be nonzero.
	 */
	private double longitude;
	private double latitude;
	/**
	 * False skips the load that normally follows a location callback; the callback sets it back to
	 * true.
	 */
	private boolean mLoadData = true;
	
	/**
	 * Replaced by every successful response; grid item clicks index into them by position.
	 */
	private String[] mUnitArray = null;
	private String[] mColorArray = null;

	private PopupWindow mPhoneUnitPopupWindow;
	private PopupWindow mPhoneColorPopupWindow;
	private PopupWindow mFilterPopupWindow;
	/**
	 * mCityName is the applied city filter; a toPrice of 0 means no price range is sent.
	 */
	private String mCityName;
	private int fromPrice;
	private int toPrice;
	private EditText et_fromPrice;
	private EditText et_toPrice;
	/**
	 * Applied memory-unit and color filters; empty means the parameter is left out.
	 */
	private String mUnit = "";
	private String mColor = "";

	@Click
	void btn_search_phone_memory(){
		// If the button shows a chosen value instead of its default label, a tap clears that
		// filter and reloads from page 1 rather than opening the popup.
		if(!getString(R.string.search_phone_memory).equals(btn_search_phone_memory.getText().toString().trim())){
			btn_search_phone_memory.setText(R.string.search_phone_memory);
			btn_search_phone_memory.setBackgroundResource(R.drawable.bg_search);
			mUnit = "";
			pageIndex = 1;
			initValue(true);
			return;
		}
		// Builds the popup on first use, otherwise hides it if showing and shows it if not.
		if(mPhoneUnitPopupWindow == null){
			showUnitPhonePopWindow();
		} else{
			if(mPhoneUnitPopupWindow.isShowing()){
				dismissUnitPhonePopWindow();
			} else{
				showUnitPhonePopWindow();
			}
		}
	}
	
	@Click
	void btn_search_phone_color(){
		// Same clear-or-open rule as the memory button, for the color filter.
		if(!getString(R.string.search_phone_color).equals(btn_search_phone_color.getText().toString().trim())){
			btn_search_phone_color.setText(R.string.search_phone_color);
			btn_search_phone_color.setBackgroundResource(R.drawable.bg_search);
			mColor = "";
			pageIndex = 1;
			initValue(true);
			return;
		}
		if(mPhoneColorPopupWindow == null){
			showColorPhonePopWindow();
		} else{
			if(mPhoneColorPopupWindow.isShowing()){
				dismissColorPhonePopWindow();
			} else{
				showColorPhonePopWindow();
			}
		}
	}
	
	/**
	 * Creates the popup once and routes its grid clicks to onItemClick, which switches on the
	 * grid's id.
	 */
	private void showUnitPhonePopWindow() {
		if(mPhoneUnitPopupWindow == null){
			View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_search_phone_unit, null);
			mPhoneUnitPopupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mPhoneUnitPopupWindow.setFocusable(true);
			mPhoneUnitPopupWindow.setTouchable(true);
			// A transparent background together with outside-touchable lets a tap outside the
			// popup close it.
			mPhoneUnitPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
			mPhoneUnitPopupWindow.setOutsideTouchable(true);
			GridView gv_search_phone_unit = (GridView) contentView.findViewById(R.id.gv_search_phone_unit);
			SearchPhoneAdapter adapter = new SearchPhoneAdapter(mContext, mUnitArray);
			gv_search_phone_unit.setAdapter(adapter);
			gv_search_phone_unit.setOnItemClickListener(this);
		}
		((GridView)mPhoneUnitPopupWindow.getContentView().findViewById(R.id.gv_search_phone_unit)).setAdapter(new SearchPhoneAdapter(mContext, mUnitArray));
		mPhoneUnitPopupWindow.showAsDropDown(ll_phone_filter, 0, 0);
	}

	/**
	 * Mirrors showUnitPhonePopWindow for the color list.
	 */
	private void showColorPhonePopWindow() {
		if(mPhoneColorPopupWindow == null){
			View contentView = LayoutInflater.from(mContext).inflate(R.layout.view_search_phone_color, null);
			mPhoneColorPopupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			mPhoneColorPopupWindow.setFocusable(true);
			mPhoneColorPopupWindow.setTouchable(true);
			mPhoneColorPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
			mPhoneColorPopupWindow.setOutsideTouchable(true);
			GridView gv_search_phone_color = (GridView) contentView.findViewById(R.id.gv_search_phone_color);
			SearchPhoneAdapter adapter = new SearchPhoneAdapter(mContext, mColorArray);
			gv_search_phone_color.setAdapter(adapter);
			gv_search_phone_color.setOnItemClickListener(this);
		}
        ((GridView)mPhoneColorPopupWindow.getContentView().findViewById(R.id.gv_search_phone_color)).setAdapter(new SearchPhoneAdapter(mContext, mColorArray));
        mPhoneColorPopupWindow.showAsDropDown(ll_phone_filter, 0, 0);
	}

	private void showFilterPopWindow() {
		// A view is inflated on every call but used only when the popup is first built; later
		// calls reuse the popup with the fields bound to the first inflation.
		View contentView = LayoutInflater.from(mContext).inflate(R.layout.pop_search_filter2, null);
		if(mFilterPopupWindow == null){
            mFilterPopupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mFilterPopupWindow.setFocusable(true);
            mFilterPopupWindow.setTouchable(true);
            mFilterPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
            mFilterPopupWindow.setOutsideTouchable(true);
            et_fromPrice = (EditText) contentView.findViewById(R.id.et_fromPrice);
            et_toPrice = (EditText) contentView.findViewById(R.id.et_toPrice);
            tv_search_filter_address = (TextView) contentView.findViewById(R.id.tv_search_filter_address);
            // The address line starts on the all-cities label, matching an empty mChooseCityName.
            tv_search_filter_address.setText(getString(R.string.search_filter_address, getString(R.string.search_filter_city_all)));
            ImageButton ib_expand = (ImageButton) contentView.findViewById(R.id.ib_expand);
            ib_expand.setOnClickListener(this);
            tv_city = (TextView) contentView.findViewById(R.id.tv_city);
            // Shows the located city; onReceiveLocation refreshes this label once the popup
            // exists.
            tv_city.setText(mCurrentCityName);
            tv_city.setOnClickListener(this);
            TextView tv_search_filter_address_again = (TextView) contentView.findViewById(R.id.tv_search_filter_address_again);
            tv_search_filter_address_again.setOnClickListener(this);
            Button btn_reset = (Button) contentView.findViewById(R.id.btn_reset);
            btn_reset.setOnClickListener(this);
            Button btn_confirm = (Button) contentView.findViewById(R.id.btn_confirm);
            btn_confirm.setOnClickListener(this);

            gv_citys = (GridView) contentView.findViewById(R.id.gv_citys);
            SearchPhoneAdapter adapter = new SearchPhoneAdapter(mContext, mCityNameArray);
            gv_citys.setAdapter(adapter);
            gv_citys.setOnItemClickListener(this);
		}
		mFilterPopupWindow.showAsDropDown(ll_sort, 0, 0);
	}

    @Override
    @AfterViews
	protected void onAfterView() {
		// Order matters: initTopView reads keyWord and the brand extras the request sends, and
		// initView must create mAdapter before any response calls setData.
		mContext = this;
		initTopView();
		initView();
		initValue(true);
		initEvent();
	}

    private void initEvent() {

        mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {

                try {
                    // the list has a header row, so item positions start at 1
                    String productId = mAdapter.getData().getJSONObject(position-1).getString("productId");
                    turnToGoodsDeatil(productId);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
		});

	}

    private void initView() {

		// Only pull-up load is on, in step with the empty onRefresh.
		mXListView.setPullRefreshEnable(false);
		mXListView.setPullLoadEnable(true);
		mXListView.setXListViewListener(this);
		// tv_empty is shown while the adapter has no rows.
		mXListView.setEmptyView(tv_empty);

        mAdapter = new SearchResultAdapter(this,mJsonArray);
        mXListView.setAdapter(mAdapter);


	}

	private void initTopView() {
        // A keyword takes priority; the brand extras are read only when it is empty, and whichever
        // is used becomes the search box hint.
        keyWord = getIntent().getStringExtra("keyWord");
        String title = keyWord;
        if(TextUtils.isEmpty(keyWord)){
            phoneBrandId = getIntent().getStringExtra("phoneBrandId");
            phoneBrandName = getIntent().getStringExtra("phoneBrandName");
            title = phoneBrandName;
        }
		setTopView(getString(R.string.tab_home), R.drawable.top_back, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                onFinish();
            }
        }, R.drawable.top_search, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                turnToSearch(Contents.SearchType.GOODS);
            }
        });
        et_seacrh_keyword.setHint(title);

		tv_top_title.setVisibility(View.GONE);
		ll_search.setVisibility(View.VISIBLE);
        tv_search_type.setText(R.string.search_type_goods);
        tv_search_type.setOnClickListener(this);
        // Touching the keyword box opens the search screen on ACTION_DOWN and consumes the event,
        // so the box is never edited here.
        et_seacrh_keyword.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    turnToSearch(Contents.SearchType.GOODS);
                    return true;
                }
                return false;
            }
        });
	}

	/**
	 * show=true means a fresh first page with the loading dialog and replaced rows; false means a
	 * silent append. Without a fix the load waits for onReceiveLocation, which loads even when the
	 * fix fails.
	 */
	private void initValue(boolean show) {
		if(show){
			mLoadMore = false;
			LoadingDialog.showProgressDialog(mContext);
		} else{
			mLoadMore = true;
		}
		if(!hasLocationSuccess()){
			onStartLocation();
		} else{
			loadSearchGoods();
		}

	}

	/**
	 * Optional parameters are added only when set. Example: a brand search with price 100 to 500
	 * and a color chosen sends keyword, pageIndex, pageSize, orderBy, sortType, brandId,
	 * fromPrice, toPrice and color.
	 */
	private void loadSearchGoods() {
		RequestParams params = new RequestParams();
		params.put("keyword", keyWord);
		params.put("pageIndex", pageIndex);
		params.put("pageSize", pageSize);
		params.put("orderBy", orderBy);
        params.put("sortType", sortType);
        if(!TextUtils.isEmpty(phoneBrandId)){
			params.put("brandId", phoneBrandId);
        }
		// Only toPrice is tested; since confirm stores the larger value there, a range of 0 to 0
		// counts as no range.
		if(toPrice != 0){
			params.put("fromPrice", fromPrice);
			params.put("toPrice", toPrice);
		}
		if(!TextUtils.isEmpty(mCityName)){
			params.put("cityName", mCityName);
        }
		if(!TextUtils.isEmpty(mColor)){
			params.put("color", mColor);
        }
		if(!TextUtils.isEmpty(mUnit)){
			params.put("unitTitle", mUnit);
		}
		// Coordinates are sent only when both are nonzero.
		if(hasLocationSuccess()){
			params.put("lng", longitude);
			params.put("lat", latitude);
		}
		HttpHelper.loadHttpData(HttpContents.URL_SEARCH + "/SearchServer/Product/GetProductByList2", params,
				new BaseResponseHandler() {
			@Override
			public void onSuccess(int code, String result) {
				Log.d(TAG, "GetProductByList2 onSuccess result = " + result);
                // Called first so the list's loading footer stops whatever the result.
                onLoadEnded(mXListView);
				if (handleHttpResult(result,true,true)) {
					handleShowLoadMore(mXListView, result, pageIndex);
					try {
						JSONObject jsonObject = new JSONObject(HttpHelper.getData(result));
						// Each accepted page refreshes both filter lists and the filter bar's
						// visibility.
						mColorArray = HttpHelper.string2Array(jsonObject.getString("colorList"));
						mUnitArray = HttpHelper.string2Array(jsonObject.getString("unitList"));
						handleShowPhoneFilter();
						JSONArray newJsonArray = new JSONArray(jsonObject.getString("productList"));
						// A new row is appended only if its JSON text does not already occur in
						// the old array's text. Example: 20 shown rows and a new page of 20 with 2
						// repeats gives 18 rows put at 20 to 37.
						if(!mLoadMore){
							mJsonArray = newJsonArray;
						} else{
							JSONArray oldJsonArray = mAdapter.getData();
							int index = oldJsonArray.length();
							for(int i=0; i<newJsonArray.length(); i++){
								if(!oldJsonArray.toString().contains(newJsonArray.getJSONObject(i).toString())){
									oldJsonArray.put(index, newJsonArray.getJSONObject(i));
                                    index++;
								}
							}
							mJsonArray = oldJsonArray;
						}
						mAdapter.setData(mJsonArray, hasLocationSuccess());
						mAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else{
					// An accepted reply with zero total empties the list and hides the phone
					// filter bar; any other rejection keeps the current rows.
					if(HttpHelper.isResultSucceed(result) && HttpHelper.getTotalCount(result) == 0){
						ll_phone_filter.setVisibility(View.GONE);
						mJsonArray = new JSONArray();
						mAdapter.setData(mJsonArray, hasLocationSuccess());
						mAdapter.notifyDataSetChanged();
					}
					if(pageIndex > 1){
						pageIndex--;
					}
				}
			}

			@Override
			public void onFailure(int code, String result) {
				Log.d(TAG, "GetProductByList2 onFailure result = " + result);
				onLoadEnded(mXListView);
				// Undoes the increment from onLoadMore so the failed page can be asked for again.
				if(pageIndex > 1){
					pageIndex--;
				}
				HttpHelper.httpFailure(mContext, code, result);
			}
		});
	}
	
	/**
	 * The bar hides only when both lists are null; if a list is present but empty, its button
	 * hides while the bar stays visible.
	 */
	private void handleShowPhoneFilter() {
		if(mColorArray == null && mUnitArray == null){
			ll_phone_filter.setVisibility(View.GONE);
		} else{
			ll_phone_filter.setVisibility(View.VISIBLE);
			if(mColorArray != null && mColorArray.length > 0){
				btn_search_phone_color.setVisibility(View.VISIBLE);
			} else{
				btn_search_phone_color.setVisibility(View.GONE);
			}
			if(mUnitArray != null && mUnitArray.length > 0){
				btn_search_phone_memory.setVisibility(View.VISIBLE);
			} else{
				btn_search_phone_memory.setVisibility(View.GONE);
			}
		}
	}

    private boolean hasLocationSuccess(){
    	if(longitude != 0 && latitude != 0){
			return true;
        } else{
        	return false;
        }
    }
 
    @SuppressWarnings("deprecation")
	private void reflashTextView(){
        mJsonArray = new JSONArray();
        if(index == 0){       	
        	tv_default.setTextColor(getResources().getColor(R.color.bg_title));
        	tv_search_fliter.setTextColor(getResources().getColor(R.color.default_text_description));
        	tv_price.setTextColor(getResources().getColor(R.color.default_text_description));
        	tv_new.setTextColor(getResources().getColor(R.color.default_text_description));
        		
            if (sortType == SEARCH_DESC) {
                iv_default.setBackgroundResource(R.drawable.ic_sort_down);
            } else {
                iv_default.setBackgroundResource(R.drawable.ic_sort_up);
            }

            iv_default.setVisibility(View.GONE);
            iv_search_fliter.setVisibility(View.GONE);
            iv_price.setVisibility(View.GONE);
            iv_new.setVisibility(View.GONE);
        }else if(index == 1){       	
        	tv_default.setTextColor(getResources().getColor(R.color.default_text_description));
        	tv_search_fliter.setTextColor(getResources().getColor(R.color.default_text_description));
            tv_price.setTextColor(getResources().getColor(R.color.bg_title));
            tv_new.setTextColor(getResources().getColor(R.color.default_text_description));
        		
            if (sortType == SEARCH_DESC) {
            	iv_price.setBackgroundResource(R.drawable.ic_sort_down);
            } else {
            	iv_price.setBackgroundResource(R.drawable.ic_sort_up);
            }

            iv_default.setVisibility(View.GONE);
            iv_search_fliter.setVisibility(View.GONE);
            iv_price.setVisibility(View.VISIBLE);
            iv_new.setVisibility(View.GONE);
        }else if(index == 2){
        	tv_default.setTextColor(getResources().getColor(R.color.default_text_description));
        	tv_search_fliter.setTextColor(getResources().getColor(R.color.default_text_description));
        	tv_price.setTextColor(getResources().getColor(R.color.default_text_description));
        	tv_new.setTextColor(getResources().getColor(R.color.bg_title));
        	
        	if (sortType == SEARCH_DESC) {
        		iv_new.setBackgroundResource(R.drawable.ic_sort_down);
            } else {
            	iv_new.setBackgroundResource(R.drawable.ic_sort_up);
            }
    		
            iv_default.setVisibility(View.GONE);
            iv_search_fliter.setVisibility(View.GONE);
            iv_price.setVisibility(View.GONE);
            iv_new.setVisibility(View.GONE);
        }else if(index == 3){
        	tv_default.setTextColor(getResources().getColor(R.color.default_text_description));
        	tv_search_fliter.setTextColor(getResources().getColor(R.color.bg_title));
        	tv_price.setTextColor(getResources().getColor(R.color.default_text_description));
        	tv_new.setTextColor(getResources().getColor(R.color.default_text_description));
        		
        	iv_default.setVisibility(View.GONE);
        	iv_search_fliter.setVisibility(View.GONE);
        	iv_price.setVisibility(View.GONE);
        	iv_new.setVisibility(View.GONE);
        }
    }
    
    @Click
    void ll_general(){
        index = 0;
        defaultSort();
    }

	/**
	 * Shared by the general tab and filter confirm, so confirming filters also resets order and
	 * direction to default while the tab highlight follows index.
	 */
	private void defaultSort(){
		pageIndex = 1;
		sortType = SEARCH_ASC;
		orderBy = SEARCH_DEFAULT;
		reflashTextView();
		initValue(true);
	}
    
    @Click
    void ll_price(){
        // The first tap on price sorts descending; each further tap flips direction. Example: tap,
        // sortType "0"; tap again, "1".
        if(index==1){
            if(sortType.equals(SEARCH_ASC)){
                sortType=SEARCH_DESC;
            }else{
                sortType=SEARCH_ASC;
            }
        }else{
            index = 1;
            sortType = SEARCH_DESC;
        }
		pageIndex = 1;
		orderBy = SEARCH_PRICE;
        reflashTextView();
		initValue(true);
    }

    @Click
    void ll_new(){
        // Always ascending by SEARCH_DISTANCE, whatever the previous state.
        index = 2;
        sortType = SEARCH_ASC;
		pageIndex = 1;
		orderBy = SEARCH_DISTANCE;
        reflashTextView();
		initValue(true);
    }
    
    @Click
    void ll_search_fliter() {
    	handleFilterClick();
    }

	/**
	 * Flips direction like the price tab but leaves orderBy unchanged and loads nothing; the new
	 * query runs only on confirm. Each tap toggles the popup.
	 */
	public void handleFilterClick() {
		if (index == 3) {
			if (sortType.equals(SEARCH_ASC)) {
				sortType = SEARCH_DESC;
			} else {
				sortType = SEARCH_ASC;
			}
		} else {
			index = 3;
			sortType = SEARCH_DESC;
		}
		pageIndex = 1;
		reflashTextView();
		if(mFilterPopupWindow == null){
			showFilterPopWindow();
		} else{
			if(mFilterPopupWindow.isShowing()){
				dismissFilterPopWindow();
			} else{
				showFilterPopWindow();
			}
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		// A failed fix gives no position.
		if(isFix(location)){
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			String city = location.getCity();
			if(!TextUtils.isEmpty(city)){
				// drop the trailing "city" character
				mCurrentCityName = city.substring(0, city.length()-1);
			}
			if(tv_city != null){
				tv_city.setText(mCurrentCityName);
			}
		}
		// Location is stopped after every callback, so each onStartLocation yields one update.
		this.onStopLocation();
		// A relocate from the filter popup only refreshes the city label, and then re-arms loading
		// for later callbacks.
		if(mLoadData){
			loadSearchGoods();
		} else{
			mLoadData = true;
		}
	}
	
	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// onLoadMore pages forward. The page is rolled back if the load fails or is not accepted.
		pageIndex ++ ;
		// false selects append mode without the loading dialog.
		initValue(false);
	}
	
    @Override
    public void onClick(View v) {
    	// The base class handles its own views first; ids not listed here fall through to default.
    	super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_city:
            	// Tapping the located city chooses it; tapping it again while chosen goes back to
            	// all cities.
            	if(TextUtils.equals(mChooseCityName, mCurrentCityName)){
            		mChooseCityName = "";
        		    tv_search_filter_address.setText(getString(R.string.search_filter_address, getString(R.string.search_filter_city_all)));
            	} else{
            		mChooseCityName = mCurrentCityName;
        		    tv_search_filter_address.setText(getString(R.string.search_filter_address, mChooseCityName));
            	}
    		    break;
            case R.id.btn_confirm:
            	String fromValue = et_fromPrice.getText().toString().trim();
            	String toValue = et_toPrice.getText().toString().trim();
            	// Both boxes must hold a number for a range; otherwise the range is cleared.
            	// Example: 500 and 100 store fromPrice 100 and toPrice 500.
            	if(!TextUtils.isEmpty(fromValue) && !TextUtils.isEmpty(toValue)){
            		int fromPriceInt, toPriceInt;
            		try {
            			fromPriceInt = Integer.parseInt(fromValue);
            			toPriceInt = Integer.parseInt(toValue);
            		} catch (NumberFormatException e) {
            			// A price too large for an int: the popup stays open to correct it.
            			showToast(R.string.search_filter_null);
            			break;
            		}
					this.fromPrice = Math.min(fromPriceInt, toPriceInt);
					this.toPrice = Math.max(fromPriceInt, toPriceInt);
            	} else{
            		toPrice = 0;
            	}
				// Applies the pending city, closes the popup and reloads page 1 through
				// defaultSort.
				mCityName = mChooseCityName;
				dismissFilterPopWindow();
				defaultSort();
                break;
            case R.id.ib_expand:
            	if(!mCitysShow){
            		gv_citys.setVisibility(View.VISIBLE);
            	} else{
            		gv_citys.setVisibility(View.GONE);
            	}
            	mCitysShow = !mCitysShow;
            break;
			case R.id.tv_search_filter_address_again:
				// Asks for a new fix without reloading results; see onReceiveLocation.
				mLoadData = false;
				this.onStartLocation();
			break;
			case R.id.btn_reset:
				// Reset only clears the popup's inputs and pending city; nothing changes in the
				// results until confirm.
				et_fromPrice.setText("");
				et_toPrice.setText("");
				mChooseCityName = "";
				tv_search_filter_address.setText(getString(R.string.search_filter_address, getString(R.string.search_filter_city_all)));
			break;
            case R.id.tv_search_type:
                turnToSearch(Contents.SearchType.GOODS);
                break;
            default:
                break;
        }

    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		super.onItemClick(parent, view, position, id);
        switch (parent.getId()) {
        case R.id.gv_citys:
        	// The label shows any choice, but the first entry is stored as empty so no cityName is
        	// sent.
        	mChooseCityName = mCityNameArray[position];
		    tv_search_filter_address.setText(getString(R.string.search_filter_address, mChooseCityName));
    		if("云南省".equals(mChooseCityName)){
    			mChooseCityName = "";
    		}
			break;
			case R.id.gv_search_phone_color:
				// Applies the color, reloads page 1 and marks the button with the value and pink
				// background, so its next tap clears the filter.
				mColor = mColorArray[position];
				pageIndex = 1;
				initValue(true);
				dismissColorPhonePopWindow();
				btn_search_phone_color.setText(mColor);
				btn_search_phone_color.setBackgroundResource(R.drawable.bg_search_pink);
			break;
			case R.id.gv_search_phone_unit:
				// Same as the color case for the memory-unit filter.
				mUnit = mUnitArray[position];
				pageIndex = 1;
				initValue(true);
				dismissUnitPhonePopWindow();
				btn_search_phone_memory.setText(mUnit);
				btn_search_phone_memory.setBackgroundResource(R.drawable.bg_search_pink);
			break;
        default:
        	break;
        }
	}
	
	/**
	 * Popups are built lazily, so each dismiss helper checks for null first.
	 */
	private void dismissUnitPhonePopWindow(){
		if(mPhoneUnitPopupWindow != null){
			mPhoneUnitPopupWindow.dismiss();
		}
	}
	
	private void dismissColorPhonePopWindow(){
		if(mPhoneColorPopupWindow != null){
			mPhoneColorPopupWindow.dismiss();
		}
	}

	private void dismissFilterPopWindow(){
		if(mFilterPopupWindow != null){
			mFilterPopupWindow.dismiss();
		}
	}
	
}
