/*
 * Shows the home search tab: once the views are bound, it sets up a title bar whose text field and
 * search icon open the goods search screen, then fetches hot keywords and popular brands and fills
 * two multi-line radio groups with them. The brand array is also cached in shared preferences
 * under "brands". Choosing an entry in either group opens the search result screen with either a
 * keyword or a brand id and name. A progress dialog covers the single network request.
 */
package com.welretra.taojibijiashenqi.activity.search;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseFragment;
import com.welretra.taojibijiashenqi.Contents;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.MapNetActivity;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.MultiLineRadioGroup;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索
 */
@SuppressLint("ClickableViewAccessibility")
@EFragment(R.layout.fragment_search)
public class SearchFragment extends BaseFragment implements MultiLineRadioGroup.OnCheckedChangedListener {
    protected static final String TAG = "SearchFragment";
    protected final int FILTER_REQUEST_CODE = 101;
    @ViewById
    MultiLineRadioGroup mlrg_hot_search;
    @ViewById
    MultiLineRadioGroup mlrg_phone_brand;
    @App
    MyApplication application;
    /**
     * Brand name recorded as a side effect of getPhoneBrandId and read later by searchGoods, so
     * the lookup has to run in the same click, before the intent is built.
     */
    private String phoneBrandName = "";
    /**
     * Hot keywords are plain strings and brands are objects with brandName and brandId. Both stay
     * null until the request succeeds, and a checked position is used directly as an index into
     * them.
     */
    protected JSONArray mJsonArrayHotSearch;
    protected JSONArray mJsonArrayPhoneBrand;


    @AfterViews
    @Override
    protected void onAfterViews() {
        // mContext is set first because the title bar, the loading dialog and the request
        // callbacks all use it.
        mContext = getActivity();
        initTopView();
        initValue();
        initEvents();
    }

    private void initEvents() {
        mlrg_hot_search.setOnCheckChangedListener(this);
        mlrg_phone_brand.setOnCheckChangedListener(this);
    }

    private void initValue() {
        // The dialog shown here is dismissed through onTaskEnd in both the success and the failure
        // callback.
        LoadingDialog.showProgressDialog(mContext);
        runGetHotSearch();
    }

    private void runGetHotSearch() {
        RequestParams params = new RequestParams();
        // Requests only the first page, with 15 entries.
        params.put("pageindex", 1);
        params.put("pagesize", 15);
        HttpHelper.loadHttpData("/ProductServer/Product/GetHotSearch", params, new BaseResponseHandler() {
            @Override
            public void onSuccess(int statusCode, String responseString) {
                Log.i(TAG, "GetHotSearch responseString = " + responseString);
                // Dismissing before the result check closes the dialog even when handleHttpResult
                // rejects the response.
                onTaskEnd();
                if (handleHttpResult(responseString, true, true)) {
                    try {
                        // The payload is an object holding a hotProducts array and a hotBrands
                        // array; a missing key throws and skips both the cache write and the
                        // refresh.
                        JSONObject jsonObject = new JSONObject(HttpHelper.getData(responseString));
                        mJsonArrayHotSearch = jsonObject.getJSONArray("hotProducts");
                        mJsonArrayPhoneBrand = jsonObject.getJSONArray("hotBrands");
                        SharedPreferencesUtil.getInstance(mContext).putStringValue("brands", mJsonArrayPhoneBrand.toString());
                        refreshView();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, String error_msg) {
                onTaskEnd();
                HttpHelper.httpFailure(mContext, statusCode, error_msg);
            }
        });
    }

    /**
     * Positions line up with the arrays: the hot group is filled straight from the JSON array, and
     * the brand group from names in array order. If the hot array throws, the brand group is left
     * unfilled.
     */
    protected void refreshView() {
        try {
            mlrg_hot_search.addAll(mJsonArrayHotSearch);
            mlrg_phone_brand.addAll(getPhoneBrandNameList());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry i of the returned list is the brandName of brand i, which lets getPhoneBrandId map a
     * checked position back to the same brand object.
     */
    private List<String> getPhoneBrandNameList() throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < mJsonArrayPhoneBrand.length(); i++) {
            list.add(mJsonArrayPhoneBrand.getJSONObject(i).getString("brandName"));
        }
        return list;
    }

    protected void onTaskEnd() {
        LoadingDialog.dismissProgressDialog();
    }

    private void initTopView() {
        setTopView(getString(R.string.tab_home), R.drawable.top_location, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location button opens the map screen only when neither the fast-double-click
                // check nor the login check stops it.
                if (!ZteUtil.isFastDoubleClick() && application.onCheckLogin(mContext)) {
                    turnToActivity(MapNetActivity.class);
                }
            }
        }, R.drawable.top_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                turnToSearch(Contents.SearchType.GOODS);
            }
        });
        // The plain title is hidden and the edit field is shown in its place, acting as the search
        // entry point.
        tv_top_title.setVisibility(View.GONE);
        et_top_title.setVisibility(View.VISIBLE);

        et_top_title.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press is consumed and opens the goods search screen; every other action is
                // returned unconsumed.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        turnToSearch(Contents.SearchType.GOODS);
                        return true;
                    default:
                        return false;
                }

            }
        });
    }

    @Override
    public void onItemChecked(MultiLineRadioGroup group, int position,
                              boolean isChecked) {
        // isChecked is not read, so any check callback from either group starts a search.
        switch (group.getId()) {
            case R.id.mlrg_hot_search:
                String keyWord = getKeyWord(position);
                // No brand id, so searchGoods adds no brand extras.
                turnToSearchResultActivity(keyWord, null);
                break;
            case R.id.mlrg_phone_brand:
                // A brand search sends an empty keyword and relies on the brand id alone.
                turnToSearchResultActivity("", getPhoneBrandId(position));
                break;

            default:
                break;
        }
    }

    /**
     * Returns "" when the position is out of range or a key is missing; with the empty keyword
     * passed alongside, turnToSearchResultActivity then shows a toast instead of searching.
     */
    private String getPhoneBrandId(int position) {
        String brandId = "";
        try {
            JSONObject jsonObject = mJsonArrayPhoneBrand.getJSONObject(position);
            phoneBrandName = jsonObject.getString("brandName");
            brandId = jsonObject.getString("brandId");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return brandId;
    }

    /**
     * Reads the keyword at the group position, or returns "" when the lookup throws.
     */
    private String getKeyWord(int position) {
        String keyWord = "";
        try {
            keyWord = mJsonArrayHotSearch.getString(position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyWord;
    }

    private void turnToSearchResultActivity(String keyWord, String phoneBrandId) {
        // Example: a hot keyword lookup that fails gives ("", null), so both values are empty and
        // only the search hint toast appears. A brand pick gives ("", "7"), which passes this
        // check.
        if (TextUtils.isEmpty(keyWord) && TextUtils.isEmpty(phoneBrandId)) {
            showToast(R.string.search_hit);
            return;
        }
        searchGoods(keyWord, phoneBrandId);
    }

    private void searchGoods(String keyWord, String phoneBrandId) {
        // The result screen is always opened in goods mode; the keyword is sent even when it is
        // empty.
        Intent intent = new Intent(mContext, SearchResultActivity_.class);
        intent.putExtra("keyWord", keyWord);
        // Brand extras are sent only with a brand id, whose name getPhoneBrandId has recorded.
        if (!TextUtils.isEmpty(phoneBrandId)) {
            intent.putExtra("phoneBrandName", phoneBrandName);
            intent.putExtra("phoneBrandId", phoneBrandId);
        }
        intent.putExtra("searchType", Contents.SearchType.GOODS);
        startActivity(intent);
    }
}
