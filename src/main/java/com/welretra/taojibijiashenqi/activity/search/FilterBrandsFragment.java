/*
 * Shows a list of hot brands fetched from the server and returns the chosen brand to the hosting
 * activity. Once the views are bound, the list gets its empty view and one request asks for page 1
 * with up to 100 hot brands. On success the "hotBrands" array replaces the stored array, and
 * refreshView builds an adapter of brand names from it. Tapping a row reads the id and name at the
 * same position in the stored array, sets result code 10 and finishes the activity. The adapter's
 * list and the stored array must keep the same order, because row positions index straight into
 * the array.
 */
package com.welretra.taojibijiashenqi.activity.search;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseFragment;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description :品牌选择界面
 */
@EFragment(R.layout.fragment_filter_brands)
public class FilterBrandsFragment extends BaseFragment {
	protected static final String TAG = "FilterBrandsFragment";
	@ViewById
	TextView tv_empty;
	@ViewById
	ListView lv_brandlist;
	/**
	 * Starts empty rather than null, so lookups and list building work before any response
	 * arrives.
	 */
	private JSONArray mJsonArrayHotBrands=new JSONArray();
	@Override
	@AfterViews
	protected void onAfterViews() {
		mContext=getActivity();
		initValue();
	}
	
	
	
	/**
	 * 请求热搜品牌接口。
	 */
	private void runGetHotSearch() {
		RequestParams params = new RequestParams();
		params.put("pageindex", 1);
		params.put("pagesize", 100);
		HttpHelper.loadHttpData("/ProductServer/Product/GetHotSearch", params,
				new BaseResponseHandler() {
					@Override
					public void onSuccess(int statusCode, String responseString) {
						Log.i(TAG, "GetHotSearch responseString = " + responseString);
						// The loading dialog is dismissed before the body is checked, so it closes
						// on every successful response.
						onTaskEnd();
						if (handleHttpResult(responseString, true, true)) {
							try {
								JSONObject jsonObject = new JSONObject(HttpHelper.getData(responseString));
								// If "hotBrands" is missing, getJSONArray throws and both the
								// stored array and the shown list keep their previous contents.
								mJsonArrayHotBrands = jsonObject.getJSONArray("hotBrands");
								refreshView();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}

					@Override
					public void onFailure(int statusCode, String responseString) {
						onTaskEnd();
						HttpHelper.httpFailure(mContext, statusCode, responseString);
					}

				});
	}
	protected void refreshView() {
		ArrayAdapter<String> adapter;
		try {
			adapter = new ArrayAdapter<String>(mContext,
			    R.layout.item_filter_brands, generateBrandListByArray());
			lv_brandlist.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The listener is set again on each refresh, and each new one replaces the last.
		lv_brandlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Intent intent=new Intent();
				intent.putExtra("brandId", getBrandId(position));
				intent.putExtra("brandName", getBrandName(position));
				// Result code 10 marks a brand choice; the price page returns 20, so the caller
				// can tell the two apart.
				getActivity().setResult(10, intent);
				getActivity().finish();
			}
		});
		
	}
	protected void onTaskEnd() {
		LoadingDialog.dismissProgressDialog();
	}
	private void initValue() {
		lv_brandlist.setEmptyView(tv_empty);
		runGetHotSearch();
	}
	private String getBrandId(int position) {
		// An empty string is returned when the position or the "brandId" key is missing.
		String brandId="";
		try {
	    brandId = mJsonArrayHotBrands.getJSONObject(position).getString("brandId");
    } catch (JSONException e) {
	    e.printStackTrace();
    }
		return brandId;
	}
	private String getBrandName(int position) {
		String brandName="";
		try {
	    brandName = mJsonArrayHotBrands.getJSONObject(position).getString("brandName");
    } catch (JSONException e) {
	    e.printStackTrace();
    }
		return brandName;
	}
	private List<String> generateBrandListByArray() throws JSONException {
		List<String> list =new ArrayList<String>();
		for (int i = 0; i < mJsonArrayHotBrands.length(); i++) {
	    list.add(mJsonArrayHotBrands.getJSONObject(i).getString("brandName"));
    }
		return list;
	}
}
