/*
 * Shows a paged list of comments for one product in an XListView, fetched from the comments
 * service. onCreateView reads the product id and comment type from the fragment arguments and
 * loads page 1 at once only when the type is 0; for other types a caller must invoke runHttpData.
 * Each fetch goes through runHttpData, whose success path hands the "Data" array to
 * onJsonProcessing, which replaces the list on page 1 and merges later pages into it. The refresh,
 * load-more and activity-result paths share pageIndex and temporaryIndex: each saves the current
 * page before changing it so that a failed request can roll back.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseFragment;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.adapter.ExperAdapter;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"HandlerLeak", "InflateParams" })
public class ExperFragment extends BaseFragment implements XListView.IXListViewListener{
	
	protected static final String TAG = "ExperFragment";
	private Context mContext;
	private XListView mXListView;
	private TextView mEmptyView;
	// 1-based page number sent as "pageindex"; page 1 means the list is replaced rather than
	// appended to.
	private int pageIndex = 1;
	// Page number from before the last change, restored by onFailure; e.g. onLoadMore on page 2
	// sets this to 2 and pageIndex to 3, and a failure returns pageIndex to 2.
	int temporaryIndex=1;
	private int pageSize = 10;
	private ExperAdapter adapter=null;
	// Holds whatever array was last handed to the adapter.
	private JSONArray mJsonArray=new JSONArray();
	// Opens ActSendExper with the given JSON and the product id read in onCreateView, using
	// request code 20158.
	public void sendExper(String productJson){
		Intent intent=new Intent(getActivity(), ActSendExper.class);
		intent.putExtra("string", productJson);
		intent.putExtra("bundle", mProductId);
		startActivityForResult(intent, 20158);
	}
	
	@Override
	protected void onAfterViews() {
		
	}
	
	private String mProductId;
	private int mCommentType = 1;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_order_info, container, false);

		mContext = getActivity();
		mXListView = (XListView) view.findViewById(R.id.mXListView);
		mEmptyView=(TextView) view.findViewById(R.id.empty_view);
		adapter = new ExperAdapter(mContext);
		mXListView.setPullRefreshEnable(false);
		mXListView.setPullLoadEnable(false);
		mXListView.setAdapter(adapter);
		mXListView.setXListViewListener(this);
		// The arguments must carry the keys "int" and "string"; a fragment created without
		// arguments gets null here and throws.
		int commentType = getArguments().getInt("int");
		mProductId=getArguments().getString("string");
		mCommentType = commentType;

		// Nonzero types load nothing until runHttpData is called.
		if (commentType == 0) {
			runHttpData(mCommentType);
		}

		return view;
	}

	/**
	 * 获取评价列表数据
	 */
	public void runHttpData(final int commentType) {

		// Stores the type so that refresh and load-more reuse it.
		mCommentType = commentType;
		RequestParams params = new RequestParams();
		params.put("articleId",mProductId);
		params.put("type", 1);
		params.put("pjtype", mCommentType);
		params.put("pageindex", pageIndex);
		params.put("pagesize", pageSize);
		HttpHelper.loadHttpData("/ProductServer/Comments/GetFaqListByArticleId", params, new BaseResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				LoadingDialog.showProgressDialog(getActivity());
			}

			@Override
			public void onSuccess(int code, String responseString) {

				Log.e(TAG, "onSuccess code：  " + code);
				Log.e(TAG, "onSuccess responseString：  " + responseString);
				// A reply that comes after the fragment's view is gone is not handled.
				if(getView() != null && HttpHelper.isSuccess(responseString)){
					
					// Runs before parsing, with the page number that was requested.
					handleShowLoadMore(mXListView, responseString, pageIndex);
					try {
						JSONArray array=new JSONObject(responseString).getJSONArray("Data");
						onJsonProcessing(array);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onFailure(int code, String responseString) {
				super.onFailure(code, responseString);
				// Rolls pageIndex back so that the next load-more asks for the same page again.
				pageIndex = temporaryIndex;
				HttpHelper.httpFailure(mContext, code, responseString);
				Log.e(TAG, "onFailure code：  " + code);
				Log.e(TAG, "onFailure responseString：  " + responseString);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure, so the list's loading state ends either
				// way.
				onLoadEnded(mXListView);
			}
		});
	}

	private void onJsonProcessing(JSONArray array) {
		onLoadEnded(mXListView);
		// On page 1 the adapter gets the new array as it stands.
		if(pageIndex==1){
			mJsonArray=array;
			adapter.addDatas(mJsonArray);
		}else{
			JSONArray result = adapter.getDatas();
			int index = result.length();
			//去除已存在的重复项
			for (int i = 0; i < array.length(); i++) {
				try {
					// Duplicates are found by a substring search over the JSON text of the whole
					// current list, so an item whose exact JSON already appears is skipped; e.g.
					// with 10 shown and a page of 10 where 3 match, 7 are appended at positions 10
					// to 16.
					if (!result.toString().contains(array.getJSONObject(i).toString())) {
						result.put(index, array.getJSONObject(i));
						index++;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			mJsonArray=result;
			adapter.addDatas(result);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// Checks the result code against 20158 and then reloads from page 1, saving the old page
		// first.
		if(resultCode==20158){
			temporaryIndex = pageIndex;
			pageIndex = 1;
			runHttpData(mCommentType);
		}
	}
	
	@Override
	public void onRefresh() {
		temporaryIndex = pageIndex;
		pageIndex = 1;
		runHttpData(mCommentType);
	}
	
	@Override
	public void onLoadMore() {
		temporaryIndex = pageIndex;
		pageIndex++;
		runHttpData(mCommentType);
	}
	
}
