/*
 * Lists the store's delivery addresses and returns the tapped one to the caller as JSON. Each
 * request runs as a PublicAsyncTask that posts its result to addressHandler, whose message code
 * chooses the branch: 104 loads the list, 109 reloads it after a cancel, 110 finishes after a
 * default is set, and 0 stops every task. A task field is non-null while its request is in flight,
 * and the run methods create a new task only when the field is null. isDelete records whether the
 * incoming AddressId is missing from the latest list, and both back paths report RESULT_OK with an
 * empty intent in that case. The edit button opens ManageAddressActivity_ for a result and reloads
 * the list when it returns RESULT_OK.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.util.PublicAsyncTask;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @ClassName: SelectAddressActivity
 * @Description: 选择收货地址
 */
@EActivity(R.layout.activity_seclet_address)
public class SelectAddressActivity extends BaseActivity implements XListView.IXListViewListener {
	/**
	 * Request code for the edit screen, matched again in onActivityResult.
	 */
	private static final int RESULT_ADD_BOOK = 1;
	/**
	 * Read from the starting intent and compared against each row's consignee_id after every list
	 * load.
	 */
	private String AddressId;
	private AddressListAdapter adapter = null;
	/**
	 * Starts empty so the adapter shows no rows before the first load; each successful load
	 * replaces it.
	 */
	private JSONArray addressJsonArray = new JSONArray();
	/**
	 * Full list response passed to the edit screen; while it is null the address extra is left
	 * out.
	 */
	private JSONObject addressJsonObject = null;
	private PublicAsyncTask getAddressListTask= null;
	private PublicAsyncTask settingDefaultBookTask= null;
	private PublicAsyncTask cancelBookTask= null;
	private int viewStatus = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private ExecutorService threadPool = Executors.newFixedThreadPool(2);
	/**
	 * Starts at -1, so the default badge follows each row's isdefult value of "1" unless it holds
	 * a row index.
	 */
	private int defaultPos=-1;
	private int stopIndex = 10;
	/**刷新步长*/
	private static final int REFRESH_STEP=10;
	private Boolean isDelete=false;
	@Override
	@AfterViews
	protected void onAfterView() {
		mContext=this;
		initView();
		initValue();
	}
	
	@ViewById
	XListView mXListView;

	private void initView() {
		// 设置页面标题
		setTopViewTitleBack("选择收货地址");
		// The back arrow and the edit title both route clicks to onClick below.
		iv_top_left.setOnClickListener(this);
		
		// 编辑收货地址
		tv_right_title=(TextView) findViewById(R.id.tv_right_title);
		tv_right_title.setVisibility(View.VISIBLE);
		tv_right_title.setText("编辑");
		tv_right_title.setOnClickListener(this);
		// 加载地址列表
		adapter = new AddressListAdapter();
		// Only pull-to-refresh is active; onLoadMore does nothing.
		mXListView.setPullLoadEnable(false);
		mXListView.setXListViewListener(this);
		mXListView.setAdapter(adapter);
		mXListView.setFocusable(false);
		mXListView.setOnScrollListener(scrollListener);
		adapter.notifyDataSetChanged();
	}

	private void initValue() {
		//获取传递过来的地址ID
		AddressId = getIntent().getStringExtra("AddressId");
		runGetAddressListTask();
	}
	
	// 设置默认地址任务
	private void runSettingDefaultBookTask(String consignee_id) {
		// The dialog opens even when a task is already running; the guard only skips creating a
		// second task, and the handler dismisses the dialog.
		LoadingDialog.showProgressDialog(mContext, addressHandler);
		if (settingDefaultBookTask == null) {
			RequestParams params = new RequestParams();
			params.put("consignee_id", consignee_id);			
			settingDefaultBookTask = new PublicAsyncTask(mContext, addressHandler, "/StoreServer/Store/SettingDefaultBook", 110,
					params);
			settingDefaultBookTask.execute();
		}
	}
	
	// 取消预订任务
	private void runCancelBookTask(String consignee_id) {
		LoadingDialog.showProgressDialog(mContext, addressHandler);
		if (cancelBookTask == null) {
			// 取消预订参数
			RequestParams params = new RequestParams();
			params.put("consignee_id", consignee_id);			
			cancelBookTask = new PublicAsyncTask(mContext, addressHandler, "/StoreServer/Store/CancelBook", 109, params);
			cancelBookTask.execute();
		}
	}

	/* 地址列表获取 */
	private void getAddressList(JSONObject jsonObject) {
		try {
			// A missing Data key throws into the catch, so the previous array stays and
			// onLoadEnded still runs.
			addressJsonArray = jsonObject.getJSONArray("Data");
			// 传入的地址不在列表中时视为已删除
			isDelete=true;
			for(int i=0;i<addressJsonArray.length();i++){
				if(addressJsonArray.getJSONObject(i).get("consignee_id").equals(AddressId)){
					isDelete=false;
					break;
				}
			}
			// An empty list still notifies the adapter, so old rows are cleared along with the
			// toast.
			if (addressJsonArray.length() <= 0) {
				Toast.makeText(mContext, "没有收货地址信息", Toast.LENGTH_SHORT).show();
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		onLoadEnded(mXListView);
	}
	
	// 获取地址列表任务
	private void runGetAddressListTask() {
		LoadingDialog.showProgressDialog(mContext, addressHandler);
		if (getAddressListTask == null) {
			RequestParams params = new RequestParams();
			
			getAddressListTask = new PublicAsyncTask(mContext, addressHandler, "/StoreServer/Store/GainBook", 104,
					params);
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
	 * 结束该页所有异步任务
	 */
	private void stopAllTask(){
		//获取地址列表
		if (getAddressListTask != null) {
			// Each task is cancelled and nulled, so the next run method builds a fresh one; called
			// on message 0 and on any handler exception.
			getAddressListTask.cancel();
			getAddressListTask= null;
		}
		//取消预定
		if (cancelBookTask != null) {
			cancelBookTask.cancel();
			cancelBookTask= null;
		}
		//设置默认地址列表
		if (settingDefaultBookTask != null) {
			settingDefaultBookTask.cancel();
			settingDefaultBookTask= null;
		}
	}

	/*
	 * 收货地址列表适配器
	 */
	private class AddressListAdapter extends BaseAdapter {
		private int count = 0;

		@Override
		public int getCount() {
			// Count is re-read from the current array on every call, so replacing addressJsonArray
			// takes effect at the next notify.
			count = addressJsonArray.length();
			return count;
		}

		@Override
		public Object getItem(int position) {
			JSONObject jsonObject;
			try {
				// An out-of-range index or a non-object entry throws, and null is returned
				// instead.
				jsonObject = addressJsonArray.getJSONObject(position);
			} catch (JSONException e) {
				e.printStackTrace();
				jsonObject = null;
			}
			return jsonObject;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return addAddressView(position, convertView);
		}

		// 地址列表
		private View addAddressView(int position, View convertView) {
			AddressItemView itemView = null;
			// Only views tagged with ItemTag of the address type are reused; a null or foreign tag
			// inflates a new row.
			if (convertView == null || !isTypeCorrect(convertView, ItemType.TYPE_ADDRESSINFO)) {
				itemView = new AddressItemView();
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_select_address, null);
				itemView.ll_address=(LinearLayout) convertView.findViewById(R.id.ll_address);
				itemView.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				itemView.tv_phone = (TextView)convertView.findViewById(R.id.tv_phone);
				itemView.tv_default_address = (TextView)convertView.findViewById(R.id.tv_default_address);
				itemView.tv_address = (TextView)convertView.findViewById(R.id.tv_address);
				itemView.iv_default=(ImageView) convertView.findViewById(R.id.iv_default);

				ItemTag tag = new ItemTag();
				tag.type = ItemType.TYPE_ADDRESSINFO;
				tag.item = itemView;

				convertView.setTag(tag);
			} else {
				ItemTag tag = (ItemTag) convertView.getTag();
				itemView = tag.item;
			}
			try {
				final JSONObject json=addressJsonArray.getJSONObject(position);
				// isdefult is read as a string for the badge test; the reads down to consignee_id
				// only need the keys present, since a missing one throws to the catch and the row
				// keeps its recycled or blank text.
				String type=json.getString("isdefult");//是否是默认地址
				String name= json.getString("receiveUserName");
				String phone= json.getString("receiveUserTel");
				String deliveryAddress= json.getString("deliveryAddress");
				// 以下字段缺失时按解析失败处理
				String strPro=json.getString("provice");
				json.getString("provicecode");
				String strCity=json.getString("city");
				json.getString("citycode");
				String strCounty=json.getString("deliveryArea");
				json.getString("deliveryAreacode");
				// Parts are joined without separators: province P, city C, area A and street S
				// give "PCAS".
				String address=strPro+strCity+strCounty+deliveryAddress;
				String postalcode = json.getString("deliveryZip");
				String payUsertel = json.getString("pay_usertel");
				String payUsername = json.getString("pay_username");
				String consigneeId = json.getString("consignee_id");
				int isdefault = json.getInt("isdefult");
				// 设置默认地址
				if((type.equals("1")&& defaultPos==-1) || defaultPos>=0 && defaultPos==position){
					itemView.tv_default_address.setVisibility(View.VISIBLE);	//默认按钮显示
					itemView.iv_default.setBackgroundResource(R.drawable.ic_select_default);
				}else{
					itemView.tv_default_address.setVisibility(View.GONE);
					itemView.iv_default.setBackgroundDrawable(null);
				}
				itemView.tv_name.setText(name);
				itemView.tv_phone.setText(phone);
				itemView.tv_address.setText(address);
				
				//点击条目返回所选地址
				final TextView tv_default_address = itemView.tv_default_address;
				// The listener is rebound on every getView with this row's final json, so a
				// recycled view returns the row now shown.
				itemView.ll_address.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {	
						Intent intent=new Intent();
						intent.putExtra("address", json.toString());
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return convertView;
		}
	}
	
	private class AddressItemView {
		LinearLayout ll_address;
		TextView tv_name;
		TextView tv_phone;
		TextView tv_default_address;
		TextView tv_address;
		ImageView iv_default;
	}

	private class ItemType {
		public static final int TYPE_ADDRESSINFO = 1;
	}

	private class ItemTag {
		int type;
		AddressItemView item;
	}

	private boolean isTypeCorrect(View convertView, int type) {
		boolean isCorrect = false;
		// A missing view or tag counts as the wrong type and forces inflation.
		if (null == convertView || null == convertView.getTag()) {
			return isCorrect;
		}
		ItemTag tag = (ItemTag) convertView.getTag();
		if (tag.type == type) {
			isCorrect = true;
		}
		return isCorrect;
	}
	
	// 处理消息
	Handler addressHandler = new Handler() {
		@SuppressLint("NewApi")
		@Override
		public void handleMessage(Message msg) {
			// Every message dismisses the dialog first, whatever its code.
			LoadingDialog.dismissProgressDialog();
			// 解析返回的数据
			JSONObject jsonObject = null;
			try {
				
				// With a null obj, jsonObject stays null and codes 104, 109 and 110 throw on
				// msg.obj.toString(), landing in the catch with the timeout toast.
				if (null != msg.obj)
					jsonObject = new JSONObject(msg.obj.toString());
				switch (msg.what) {
				case 0:
					LoadingDialog.dismissProgressDialog();
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					stopAllTask();
					break;
				case 104:// 获取地址列表
					// The field is cleared before the result is checked, so a rejected response
					// still allows a new fetch.
					getAddressListTask.cancel();
					getAddressListTask = null;
					if (handleHttpResult(msg.obj.toString(), true, true)) {
						// Kept for the edit screen's address extra.
						addressJsonObject=new JSONObject(msg.obj.toString());
						getAddressList(jsonObject);				
					}
					break;
				
				case 109:// 取消预定
					cancelBookTask.cancel();
					cancelBookTask = null;
					if (handleHttpResult(msg.obj.toString(), true, true)) {
						// An accepted cancel reloads the list so the removed entry disappears.
						runGetAddressListTask();
					}
					break;
				case 110:// 设置默认地址
					settingDefaultBookTask.cancel();
					settingDefaultBookTask = null;
					if (handleHttpResult(msg.obj.toString(), true, true)) {
						// An accepted default change finishes without calling setResult.
						finish();
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				stopAllTask();
			} finally {
				// Runs for every message, ending the list's refresh state even after an exception.
				onLoadEnded(mXListView);
			}
		}
	};
	
	
	@Override
	public void onBackPressed(){
		// When the chosen address is gone, RESULT_OK is sent with an intent that has no address
		// extra; otherwise the default result stands.
		if(isDelete){
			Intent intent=new Intent();
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {			
		case R.id.iv_top_left:// 返回
			if(isDelete){
				Intent intent=new Intent();
				setResult(RESULT_OK, intent);
			}
			finish();
			break;
		case R.id.tv_right_title:// 编辑收货地址
			Intent addIntent = new Intent();
			addIntent.putExtra("page_from", "");
			addIntent.setClass(mContext, ManageAddressActivity_.class);
			if (addressJsonObject != null)
				addIntent.putExtra("address", addressJsonObject.toString());
			// The result comes back to onActivityResult under RESULT_ADD_BOOK.
			startActivityForResult(addIntent, RESULT_ADD_BOOK);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		
		case RESULT_ADD_BOOK:
			if (resultCode == RESULT_OK) {
				// Only RESULT_OK reloads; any other result or request code is ignored.
				runGetAddressListTask();
			}
			break;

		}
	}

	
	// xlistview 刷新操作
	@Override
	public void onRefresh() {
		// Nulling without cancel bypasses the in-flight guard, so a refresh always starts a new
		// fetch.
		getAddressListTask = null;
		runGetAddressListTask();
	}
	@Override
	public void onLoadMore() {
	}
	
	/**
	 * 自定义 listview 滑动事件
	 */
	AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any scroll-state change also ends the list's load state.
			viewStatus = scrollState;
			onLoadEnded(mXListView);
		}

		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	};

}
