/*
 * Lists stores matching a keyword, ordered by position when a location is known, with
 * pull-to-refresh and paged loading in an XListView. When the views are bound, it reads the
 * keyword and either starts location or loads at once; onReceiveLocation stores the coordinates
 * and performs the first load. onRefresh and onLoadMore set pageIndex and mLoadMore before calling
 * loadSearchShops, whose callback replaces the list or appends new stores. A store button opens
 * that store's page in a web screen.
 */
package com.welretra.taojibijiashenqi.activity.search;

import android.content.Intent;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.baidu.location.BDLocation;
import com.welretra.taojibijiashenqi.BaseLocationActivity;
import com.welretra.taojibijiashenqi.Contents;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.WebActivity_;
import com.welretra.taojibijiashenqi.adapter.SearchShopResultAdapter;
import com.welretra.taojibijiashenqi.http.HttpContents;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索
 */
@EActivity(R.layout.activity_common_list)
public class SearchShopResultActivity extends BaseLocationActivity implements XListView.IXListViewListener{
    protected static final String TAG = "SearchShopResultActivity";
    @App
    MyApplication application;
    @ViewById
    XListView mXListView;
    @ViewById
    TextView tv_empty;
    /**
     * The adapter holds this array. On load-more, the adapter's own array is extended in place and
     * then set back as this field.
     */
    private JSONArray mJsonArray = new JSONArray();
    private SearchShopResultAdapter mAdapter;
    /**
     * One-based page number. Both rollbacks only decrement it above 1, so it never drops below 1.
     */
    int pageIndex = 1;
    int pageSize = 20;
    /**
     * Chooses in the success callback whether the response replaces the list (refresh) or is
     * merged into it (load-more).
     */
    private boolean mLoadMore = false;
    private String keyWord = null;
    /**
     * 0 in either coordinate means no fix; hasLocationSuccess treats that as no location.
     */
    private double mLatitude = 0f;
    private double mLongitude = 0f;

    @AfterViews
    @Override
    protected void onAfterView() {
		mContext = this;
        initTopView();
        // Load-more starts disabled; only the pull-to-refresh gesture is active at first.
        mXListView.setPullLoadEnable(false);
        mXListView.setPullRefreshEnable(true);
        mAdapter = new SearchShopResultAdapter(this, mJsonArray);
        mXListView.setAdapter(mAdapter);
        mXListView.setXListViewListener(this);
        tv_empty.setText(R.string.search_shop_null);
        mXListView.setEmptyView(tv_empty);

        // Without a location yet, the first load waits for onReceiveLocation, which calls
        // loadSearchShops itself.
        if (!hasLocationSuccess()) {
            onStartLocation();
            return;
        }
        loadSearchShops();
    }

    private void initTopView() {
        // A missing extra becomes "", so the request parameter and the hint are never null.
        keyWord = getIntent().getStringExtra("keyWord");
        if (keyWord == null) {
            keyWord = "";
        }
        setTopView(getString(R.string.tab_home), R.drawable.top_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFinish();
            }
        }, R.drawable.top_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnToSearch(Contents.SearchType.SHOP);
            }
        });
        // The keyword is shown only as the field's hint; touching the field reopens the shop
        // search screen instead of editing it.
        et_seacrh_keyword.setHint(keyWord);
        tv_top_title.setVisibility(View.GONE);
        ll_search.setVisibility(View.VISIBLE);
        tv_search_type.setText(R.string.search_type_shop);
        tv_search_type.setOnClickListener(this);
        et_seacrh_keyword.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        turnToSearch(Contents.SearchType.SHOP);
                        return true;
                    default:
                        return false;
                }

            }
        });
    }


    @Override
    public void onRefresh() {
        // Resetting both values makes the next successful response replace the list from page 1.
        mLoadMore = false;
        pageIndex = 1;
        loadSearchShops();
    }

    @Override
    public void onLoadMore() {
        mLoadMore = true;
        // The page index is advanced before the request and rolled back when the request fails or
        // the response is not accepted.
        pageIndex++;
        loadSearchShops();
    }

    private boolean hasLocationSuccess() {
        return mLongitude != 0 && mLatitude != 0;
    }

    private void loadSearchShops() {
        LoadingDialog.showProgressDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("pageIndex", pageIndex);
        params.put("pageSize", pageSize);
        params.put("keyword", keyWord);
        // Coordinates are sent only with a fix, and the adapter is told the same through the flag
        // passed to setData.
        if (hasLocationSuccess()) {
            params.put("lng", mLongitude);
            params.put("lat", mLatitude);
        }
        HttpHelper.loadHttpData(HttpContents.URL_SEARCH + "/SearchServer/Product/LoadStoresAndTopThirdProduct", params, new BaseResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                onLoadEnded(mXListView);
                Log.i(TAG, "responseString = " + responseString);
                if (handleHttpResult(responseString, true, false)) {
                    // Receives the page number that was just requested, before any rollback.
                    handleShowLoadMore(mXListView, responseString, pageIndex);
                    try {
                        if (!mLoadMore) {
                            mJsonArray = new JSONArray(HttpHelper.getData(responseString));
                        } else {
                            JSONArray oldJsonArray = mAdapter.getData();
                            JSONArray newJsonArray = new JSONArray(HttpHelper.getData(responseString));
                            int index = oldJsonArray.length();
                            for (int i = 0; i < newJsonArray.length(); i++) {
                                // Skips a new store whose JSON text already appears in the old
                                // array's text. Example: 20 stores are shown and the next page
                                // returns 20, of which 2 repeat; the other 18 are put at indices
                                // 20 to 37.
                                if (!oldJsonArray.toString().contains(newJsonArray.getJSONObject(i).toString())) {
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
                } else if (pageIndex > 1) {
                    pageIndex --;
                }

            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                onLoadEnded(mXListView);
                // Same rollback as for a rejected response; a failure on page 1 leaves pageIndex
                // at 1.
                if (pageIndex > 1) {
                    pageIndex --;
                }
                HttpHelper.httpFailure(mContext, statusCode, error_msg);
            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        JSONObject jsonObject;
        switch (v.getId()) {
            case R.id.btn_search_goto_shop:
                // The button carries its store object under the getJsonKey0 tag. If the tag or a
                // key is missing, the exception is caught and nothing opens.
                jsonObject = (JSONObject)v.getTag(R.string.getJsonKey0);
                try {
                    Intent webIntent = new Intent();
                    webIntent.setClass(mContext, WebActivity_.class);
                    webIntent.putExtra("title", jsonObject.getString("StoreName"));
                    // The store page URL is HttpContents.URL_SHOP plus a fixed path ending in the
                    // StoreId and ".html"; StoreName becomes the web screen's title.
                    webIntent.putExtra("url", HttpContents.URL_SHOP + "/ydsaleclub/ztewd/" + jsonObject.getString("StoreId") + ".html");
                    startActivity(webIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_search_type:
                turnToSearch(Contents.SearchType.SHOP);
                break;
            default:
                break;
        }
    }

    @Override
    public void onReceiveLocation(BDLocation location) {
        // A null location or a failed fix leaves both coordinates 0, so the load still runs but
        // without lng and lat.
        if (isFix(location)) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
        }
        onStopLocation();
        loadSearchShops();
    }
}
