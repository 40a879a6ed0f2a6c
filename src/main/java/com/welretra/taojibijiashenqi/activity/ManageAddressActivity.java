/*
 * Lists the user's delivery addresses and lets them add, edit or delete one. The list is backed by
 * addressJsonArray, which AddressListAdapter reads directly. The array is filled either from an
 * "address" JSON extra or by a PublicAsyncTask request whose reply arrives on addressHandler as
 * what = 104. The add button and each row open AddAddressActivity_ with request code
 * RESULT_ADD_BOOK, and an OK result reloads the list. Deletion goes through a confirmation dialog
 * and HttpHelper, and on success the row is removed locally. Back returns RESULT_OK, with an
 * isDelete flag if anything was deleted.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.dialog.CommonTipDialog;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.PublicAsyncTask;
import com.welretra.taojibijiashenqi.widget.Spanny;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*******************************************
 *管理收货人信息页面
 *******************************************/
@SuppressLint({"HandlerLeak", "InflateParams"})
@EActivity(R.layout.activity_consignee_address)
public class ManageAddressActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener{
	// Request code for AddAddressActivity_; both the add and the edit paths use it, and
	// onActivityResult matches on it.
	private final static int RESULT_ADD_BOOK = 1;
	@ViewById
	public XListView mXListView;

	private AddressListAdapter adapter = null;
	private JSONArray addressJsonArray = new JSONArray();
	private PublicAsyncTask getAddressListTask = null;
	private PublicAsyncTask settingDefaultBookTask = null;
	private PublicAsyncTask cancelBookTask = null;

	// -1 means no position override, so the default label follows each entry's "isdefult" field. A
	// value of 0 or more would instead put the label on that row only.
	private int defaultPos = -1;
	// Becomes true after any successful delete and is reported to the caller through the
	// "isDelete" extra in onBackPressed.
	private Boolean isDelete = false;
	
	// Receives the replies of the PublicAsyncTask requests, keyed by msg.what: 0 shows a timeout
	// toast, 104 loads the list, 109 reloads after a delete, and 110 closes the screen. Each case
	// cancels and clears its own task field first, so that the matching run method can create a
	// new one later.
	Handler addressHandler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			// Dismissed before any case runs, so the progress dialog closes whether the reply is a
			// success, a failure or an unknown code.
			LoadingDialog.dismissProgressDialog();
			try {
				switch (msg.what) {
				case 0:
					LoadingDialog.dismissProgressDialog();
					Toast.makeText(mContext, getString(R.string.common_network_timeout),Toast.LENGTH_SHORT).show();
					break;

				case 104: //获取收货人列表
					getAddressListTask.cancel();
					getAddressListTask = null;
					// Only when handleHttpResult accepts the response text is that text parsed
					// again as a JSONObject and its "Data" array loaded into the list.
					if (handleHttpResult(msg.obj.toString(), true, true)) { //正常返回
						JSONObject dataJson = new JSONObject(msg.obj.toString());
						getAddressList(dataJson);
					}
					break;
				case 109: //删除收货人
					cancelBookTask.cancel();
					cancelBookTask = null;
					isDelete = true;
					if (handleHttpResult(msg.obj.toString(), true, true)) {
						runGetAddressListTask();//获取收货人列表
						Toast.makeText(mContext, getString(R.string.book_delete_seccuss),Toast.LENGTH_SHORT).show();
					}
					break;
				case 110: //设置默认收货人
					settingDefaultBookTask.cancel();
					settingDefaultBookTask = null;

					if (handleHttpResult(msg.obj.toString(), true, true)) {
						finish();
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				// A JSON parse error or a null msg.obj ends up here and is shown to the user as
				// the same network timeout toast.
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout),Toast.LENGTH_SHORT).show();
			} finally {
				// Runs after every message, including ones that threw. It clears all task
				// references and ends the list's refresh state, so a spinner is never left
				// running.
				stopAllTask();
				onLoadEnded(mXListView);
			}
		};
	};
	
	@AfterViews
	@Override
	protected void onAfterView() {
		//设置上下文
		mContext = this;
		initView();
		initValue();
	}
	
	private void initView() {
		setTopViewTitleBack(getString(R.string.address_manage_title));
		//添加地址
		findViewById( R.id.add ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddAddress();
			}
		});
		
		//设置适配器
		adapter = new AddressListAdapter();
		// Loading more is disabled because the list is fetched as a whole; onLoadMore is empty to
		// match.
		mXListView.setPullLoadEnable(false); // 先隐藏更多
        mXListView.setXListViewListener(this); //下拉监听
        //设置空布局
        mXListView.setEmptyView( findViewById(R.id.empty_view) );
        //设置适配器
		mXListView.setAdapter(adapter);
		mXListView.setFocusable(false);
		mXListView.setOnScrollListener(scrollListener);
		adapter.notifyDataSetChanged();
	}

	// Opens the address form blank, with every extra an empty string, isEdit false and isdefult 0.
	// The keys match the edit path in addAddressView, so the form receives the same set of keys in
	// both modes.
	protected void onAddAddress() {
		Intent addIntent = new Intent( );
		addIntent.putExtra("page_from", "");
		addIntent.setClass(mContext, AddAddressActivity_.class);
		addIntent.putExtra("consignee_id", "");
		addIntent.putExtra("receiveUserName", "");
		addIntent.putExtra("receiveUserTel", "");
		addIntent.putExtra("provice", "");
		addIntent.putExtra("provicecode", "");
		addIntent.putExtra("city", "");
		addIntent.putExtra("citycode", "");
		addIntent.putExtra("deliveryArea", "");
		addIntent.putExtra("deliveryAreacode", "");
		addIntent.putExtra("deliveryAddress", "");
		addIntent.putExtra("deliveryZip", "");
		addIntent.putExtra("isEdit", false);
		addIntent.putExtra("pay_usertel", "");
		addIntent.putExtra("pay_username", "");
		addIntent.putExtra("isdefult", 0);
		startActivityForResult(addIntent,RESULT_ADD_BOOK);
	}

	// 初始化数据
	private void initValue() {

		// The "address" extra must be a JSON object with a "Data" array. If it fails to parse, the
		// error is only printed, the list stays empty, and no request is made.
		try {
			//如果传入了地址数据，直接显示
			if( getIntent() != null && getIntent().getStringExtra("address") != null ){
				String strJson = getIntent().getStringExtra("address");
				JSONObject vJsonObject = new JSONObject(strJson);
				addressJsonArray = vJsonObject.getJSONArray("Data");
				adapter.notifyDataSetChanged();
			}else{ //默认获取最新收货人列表
				runGetAddressListTask();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// Replaces the whole backing array with "Data" and refreshes the adapter; an empty array also
	// shows a toast. If "Data" is missing, getJSONArray throws before the assignment, so the
	// previous list stays on screen.
	private void getAddressList(JSONObject updateDataJson) {
		String msg = "";
		try {
			addressJsonArray = updateDataJson.getJSONArray("Data");
			
			if (addressJsonArray.length() <= 0) {
				msg = "没有收货地址信息";
				Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		onLoadEnded(mXListView);
	}

	private void runGetAddressListTask() { //获取收货人列表
		// The progress dialog is shown on every call. A new request starts only when
		// getAddressListTask is null, so a call made while a fetch is running just shows the
		// dialog again. The request code 104 routes the reply to the matching case in
		// addressHandler.
		LoadingDialog.showProgressDialog(mContext, addressHandler);

		if (getAddressListTask == null) {
			RequestParams params = new RequestParams();

			getAddressListTask = new PublicAsyncTask(mContext, addressHandler, "/StoreServer/Store/GainBook", 104, params);
			getAddressListTask.execute();
		}
	}
	
	@Override
	protected void onDestroy() {
		destoryImageBackGround();
		super.onDestroy();
	}

	private void destoryImageBackGround() {
	}
	/**
	 * 停止任务
	 */
	private void stopAllTask() {
		// Each task is cancelled and then set to null; the null is what lets runGetAddressListTask
		// start a fresh request next time.
		if (getAddressListTask != null) {
			getAddressListTask.cancel();
			getAddressListTask = null;
		}
		if (cancelBookTask != null) {
			cancelBookTask.cancel();
			cancelBookTask = null;
		}
		if (settingDefaultBookTask != null) {
			settingDefaultBookTask.cancel();
			settingDefaultBookTask = null;
		}
	}

	// View holder stored in a row's tag; the type field lets isTypeCorrect reject a recycled view
	// tagged with a different type before the view is reused.
	private class ItemTag {
		int type;
		AddressItemView item;
	}
	private class ItemType {
		public final static int TYPE_ADDRESSINFO = 0x0001;
	}
	private class AddressItemView {
		LinearLayout ll_address;
		TextView tv_title, tv_info;
		TextView ll_choise_delete;
	}
	@SuppressLint("NewApi")
	private class AddressListAdapter extends BaseAdapter {
		private int count = 0;

		@Override
		public int getCount() {
			// Read from the array on every call, so replacing addressJsonArray and calling
			// notifyDataSetChanged is enough to resize the list.
			count = addressJsonArray.length();
			return count;
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject = null;
			// Returns null when the position is out of range or the entry is not a JSON object;
			// the exception is only printed.
			try {
				jsonObject = addressJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jsonObject;
		}
		
		public void remove(int index) {
			// JSONArray.remove(int) requires API level 19, which the class-level NewApi
			// suppression covers. It shifts later entries down by one, so captured row positions
			// above the removed index become stale until the list rebinds.
			addressJsonArray.remove(index);
			notifyDataSetChanged();
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			return addAddressView( position, convertView );
		}

		
		/**
		 * 地址信息的布局
		 * 
		 * @param position
		 * @param convertView
		 * @return
		 */
		private View addAddressView(final int position, View convertView) {
			AddressItemView itemView;

			// A new row is inflated only if there is no recycled view or its tag type differs;
			// otherwise the cached holder is reused, avoiding findViewById on every bind.
			if ((convertView == null) || !isTypeCorrect(convertView, ItemType.TYPE_ADDRESSINFO)) {
				itemView = new AddressItemView();

				convertView = LayoutInflater.from(mContext).inflate( R.layout.item_consignee_address, null);

				itemView.ll_address = (LinearLayout) convertView.findViewById(R.id.ll_address);
				itemView.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
				itemView.tv_info = (TextView) convertView.findViewById(R.id.tv_info);
				itemView.ll_choise_delete = (TextView) convertView.findViewById(R.id.tv_delete);

				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_ADDRESSINFO;
				tag.item = itemView;
				convertView.setTag(tag);
			} else {
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView = tag.item;
			}
			JSONObject json;
			try {
				// Every key is required. If getString or getInt finds one missing, it throws, the
				// remaining setters are skipped, and a recycled row is returned with its earlier
				// text and listeners.
				json = addressJsonArray.getJSONObject(position);
				String type = json.getString("isdefult");
				final String name = json.getString("receiveUserName");
				final String phone = json.getString("receiveUserTel");
				final String deliveryAddress = json.getString("deliveryAddress");
				final String strPro = json.getString("provice");
				final String strProCode = json.getString("provicecode");
				final String strCity = json.getString("city");
				final String strCityCode = json.getString("citycode");
				final String strCounty = json.getString("deliveryArea");
				final String strCountyCode = json.getString("deliveryAreacode");
				// The parts are joined with no separator in the order province, city, district,
				// street.
				String address = strPro + strCity + strCounty + deliveryAddress;
				final String strZip = json.getString("deliveryZip");
				final String pay_usertel = json.getString("pay_usertel");
				final String pay_username = json.getString("pay_username");
				final String consigneeId = json.getString("consignee_id");
				final int isdefult = json.getInt("isdefult");
				
				// 取值为1时显示默认
				if (((type.equals("1")) && (defaultPos == -1)) || ( defaultPos >= 0 && (defaultPos == position))) {
					Spanny spanny = new Spanny("(默认)", 
							new ForegroundColorSpan(mContext.getResources().getColor(R.color.bg_title)))
							.append( "  " + address, 
							new ForegroundColorSpan(Color.GRAY));
					   itemView.tv_info.setText(spanny);
				} else {
					Spanny spanny = new Spanny(address, 
							 new ForegroundColorSpan(Color.GRAY));
					itemView.tv_info.setText(spanny);
				}
					
				// Name and phone share one line, separated by three tab characters.
				itemView.tv_title.setText(name + "\t\t\t" + phone);
				// Listeners are reset on every bind because rows are recycled; each listener
				// captures this bind's consigneeId and position.
				itemView.ll_choise_delete.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						//删除收货人地址
						onDeleteAddress( consigneeId, position );
					}
				});
				itemView.ll_address.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Passes every field of the entry, with isEdit set to true, so the form
						// opens prefilled for editing; the result comes back through
						// RESULT_ADD_BOOK.
						Intent addIntent = new Intent( );
						addIntent.putExtra("page_from", "");
						addIntent.putExtra("consignee_id", consigneeId);
						addIntent.putExtra("receiveUserName", name );
						addIntent.putExtra("receiveUserTel", phone);
						addIntent.putExtra("provice",strPro);
						addIntent.putExtra("provicecode", strProCode);
						addIntent.putExtra("city",strCity);
						addIntent.putExtra("citycode",strCityCode);
						addIntent.putExtra("deliveryArea", strCounty);
						addIntent.putExtra("deliveryAreacode", strCountyCode);
						addIntent.putExtra("deliveryAddress", deliveryAddress);
						addIntent.putExtra("deliveryZip", strZip);
						addIntent.putExtra("isEdit", true);
						addIntent.putExtra("pay_usertel", pay_usertel);
						addIntent.putExtra("pay_username", pay_username);
						addIntent.putExtra("isdefult", isdefult);
						addIntent.setClass(mContext, AddAddressActivity_.class);
						startActivityForResult(addIntent,RESULT_ADD_BOOK);
					}
				});
				 
			} catch (JSONException e) {
				e.printStackTrace();
			}


			return convertView;
		}

		/**
		 * 判断当前类型
		 * 
		 * @param convertView
		 * @param type
		 * @return
		 */
		private boolean isTypeCorrect(View convertView, int type) {
			boolean isCorrect = false;
			if (convertView != null && convertView.getTag() != null) {
				ItemTag tag = (ItemTag) convertView.getTag();
				if (tag.type == type) {
					isCorrect = true;
				}
			}
			return isCorrect;
		}
	}
	/**
	 * 确认后删除收货地址
	 */
	private void onDeleteAddress( final String consigneeId, final int position ) {
		final CommonTipDialog mDialog = new CommonTipDialog(this);
		mDialog.setContainHeadVisi(View.GONE);
		mDialog.setOneContentViewVisi(View.VISIBLE);
		mDialog.setOneContentViewText("确认删除本地址吗？");
		mDialog.setNegativeBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		mDialog.setPositiveBtnListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDialog != null) {
					mDialog.dismiss();
					LoadingDialog.showProgressDialog(mContext);
					RequestParams params = new RequestParams();
					params.put("consignee_id", consigneeId );
					//请求数据
					HttpHelper.loadHttpData("/StoreServer/Store/CancelBook",params, new BaseResponseHandler() {
						@Override
						public void onFailure(int code, String responseString) {
							super.onFailure(code, responseString);
							System.out.println("onFailure.........code=" + code);
							System.out.println("onFailure.........responseString=" + responseString);
							HttpHelper.httpFailure(mContext, code, responseString);
						}

						@Override
						public void onSuccess(int code, String responseString) {
							System.out.println("onSuccess.........code=" + code);
							System.out.println("onSuccess.........responseString=" + responseString);
							//解析数据
							if (HttpHelper.isSuccess2(mContext, responseString, true)) {
								// position is the index captured when the row was last bound, so
								// the entry at that index is removed from the backing array.
								adapter.remove(position);
								isDelete = true;
								showToast("删除成功！");
							}
						}

						@Override
						public void onFinish() {
							super.onFinish();
							LoadingDialog.dismissProgressDialog();
						}
					});
				}
			}
		});
		mDialog.show();
	}
	
	@Override
	public void onBackPressed() {
		
		Intent intent = new Intent();
        // The result is always RESULT_OK; "isDelete" is added only when an address was deleted.
        if (isDelete) {
            intent.putExtra("isDelete", true);
        }
        setResult(RESULT_OK,intent);
        super.onBackPressed();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only an OK result from the add/edit form reloads the list; a cancelled form leaves the
		// current list unchanged.
		switch (requestCode) { //根据requestCode判断
		case RESULT_ADD_BOOK: //添加收货人地址页面返回
			if (resultCode == RESULT_OK) { //根据resultCode 判断
				runGetAddressListTask();
			}
			break;

		default:// 弹出框默认的返回， 什么都不用做
			break;
		}
	}
	
	
	/*********************************************************************************************************下拉刷新&监听滚动***/
	@Override
	public void onRefresh() { //下拉刷新
		//刷新时将加载状态置空
		getAddressListTask = null;
		// The task reference was cleared just above, so the null check in runGetAddressListTask
		// passes and a new request starts even if one is still running.
		runGetAddressListTask();
	}
	@Override
	public void onLoadMore() {
	}
	
	// Any change in scroll state ends the list's loading state, so a pull gesture that never
	// completes a refresh does not leave the header spinning.
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

			onLoadEnded(mXListView);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};
}
