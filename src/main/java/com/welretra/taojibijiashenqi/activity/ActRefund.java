/*
 * Collects a return request form, optionally uploads the images the user picked, and then posts
 * the form as JSON to the order server's ApplyDrawback endpoint. onAfterView sets up the image
 * grid and reads the list position and the order JSON from the intent, and touching the address
 * field opens an area dialog that fills the province, city and county fields. Submit shows a
 * loading dialog, then either submits at once or starts the uploads. Each successful upload
 * appends its path to a shared buffer, and when the handler receives 305 the joined paths go to
 * onSubmitRefund. A successful request returns the position to the caller with result code 2016
 * and closes the page.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.dialog.ChoiseAreaDialog;
import com.welretra.taojibijiashenqi.dialog.CommonTipDialog;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.image.BaseSelectActivity;
import com.welretra.taojibijiashenqi.util.UploadImagesUtils;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 申请退货
 */
@SuppressLint("HandlerLeak")
@EActivity(R.layout.layout_refund)
public class ActRefund extends BaseSelectActivity {

	@ViewById
	EditText tev_refund_bank_card;
	@ViewById
	EditText tev_refund_bank_branch;
	@ViewById
	EditText tev_refund_common_name;
	@ViewById
	EditText tev_refund_login_phone;
	@ViewById
	EditText tev_refund_orderno;
	@ViewById
	EditText tev_refund_reasons;
	@ViewById
	EditText tev_refund_express_no;
	@ViewById
	TextView tev_refund_address;
	
	
	/**
	 * Kept as a field so the handler can call clean() on it once every upload has ended.
	 */
	private UploadImagesUtils uploadImagesUtils;
	/**
	 * Sub-order number read from the intent JSON and sent as suborderno. It stays null if that
	 * JSON could not be read.
	 */
	String suborderno;
	
	/**
	 * These stay empty until the area dialog's OK button accepts a complete selection, and
	 * onSubmitRefund rejects the form while any of them is empty.
	 */
	private String provice = "";
	private String city = "";
	private String county = "";
	
	@Click
	void btn_submit() {
		
		// The loading dialog is closed by the handler on message 305, by a failed form check, or
		// by the request's onFinish.
		LoadingDialog.showProgressDialog(mContext);
		
		// mItems holds the image paths chosen through onActivityResult. With none chosen, the form
		// is sent with an empty goodsPic.
		if (mItems != null && mItems.size() > 0) {
			onUploadImages(mItems);
		} else {
			onSubmitRefund("");
		}
	}

	/**
	 * 选择省市区
	 */
	void onChooseAddress() {

		// The current selection is handed to the dialog, so reopening it starts from the values
		// picked earlier.
		final ChoiseAreaDialog mDialog = new ChoiseAreaDialog(
				mContext, provice, city, county);
		
		mDialog.setCancelBtnListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (null != mDialog) {
					mDialog.cancel();
				}
			}
		});
		
		mDialog.setOkBtnListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An incomplete choice only shows a toast and keeps the dialog open, so the stored
				// area values never hold a partial selection.
				if (!mDialog.isFullArea()) {
					Toast.makeText(mContext, getString(R.string.choise_full_area), Toast.LENGTH_LONG).show();
					return;
				} else {
					provice = mDialog.getProvince();
					city = mDialog.getCity();
					county = mDialog.getCounty();
					
					// Joined with single spaces for display, for example province P, city C and
					// county D give "P C D". The parts are still sent to the server as separate
					// fields.
					String area = provice;
					area += " " + city;
					area += " " + county;
					tev_refund_address.setText(area);
					
					if (null != mDialog) {
						mDialog.cancel();
					}
				}
			}
		});
		
		mDialog.show();
	}
	
	@Override
	@AfterViews
	protected void onAfterView() {
		
		mContext = this;
		setTopViewTitleBack(getString(R.string.arefund_btn));
		
		GridView grid = (GridView)findViewById(R.id.select_grid);
		initSelect(grid, IMAGE_MAX_SIZE);
		
		//获取上一页传过来的数据
		Intent intent = getIntent();
		if (intent != null) {
			// Defaults to -1 when the extra is absent. The value is passed back unchanged in the
			// result intent.
			position = intent.getIntExtra("int", -1);
		}
		
		initEvent();
		initData();
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void initEvent() {
		
		tev_refund_address.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Opening the dialog only on ACTION_DOWN gives one dialog per tap. Returning true
				// consumes the whole gesture.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					onChooseAddress();
				}
				return true;
			}
		});
		
	}
	
	private void initData() {
		try {
			
			// Any exception from parsing the JSON or reading a missing key is caught below and
			// ignored, leaving the fields as they were.
			String json = getIntent().getStringExtra("string");
			orders = new JSONObject(json);
			
			if (orders != null) {
				
				tev_refund_orderno.setText(orders.getString("orderNo"));
				tev_refund_login_phone.setText(orders.getString("phoneNumber"));
				
				suborderno = orders.getString("orderNo_sub");
				
			}
			
		} catch (Exception e) {
		}
		
	}
	
	/**
	 * 上传申请退货图片
	 * @param items
	 */
	private void onUploadImages(List<String> items) {
		
		uploadImagesUtils = new UploadImagesUtils(mContext, handler, items, new UploadImagesUtils.UploadImageListener() {
			
			@Override
			public void onUploadSuccess(int i, String str_result) {
				try {
					JSONObject jo = new JSONObject(str_result);
					// Only a status of "1" counts as success. For example, paths a.jpg and b.jpg
					// build "a.jpg,b.jpg," and the trailing comma is removed before submitting.
					if (jo.getString("status").equals("1")) {
						
						Log.i("uploadImages", "=========================上传文件成功");
						String url = jo.getString("path");
						buffer.append(url + ",");
					} else {
						// A non-"1" status is routed to the failure callback, which only logs it,
						// so that image is simply left out of goodsPic.
						onUploadFail(i, str_result);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onUploadFail(int i, String str_result) {
				Log.i("uploadImages", "=========================上传文件失败： " + str_result);
			}
		});
		
		uploadImagesUtils.beginUploadImages();
	}
	
	Handler handler = new Handler() {
		@Override
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				// 图片全部上传结束
				case 305:
					// The loading dialog is closed before the upload results are handled, so a
					// later onSubmitRefund call sends its request without it.
					LoadingDialog.dismissProgressDialog();
					
					uploadImagesUtils.clean();
					
					onFinishUploadImagesPatch(msg.obj.toString());
					break;
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Collects the uploaded paths across the upload callbacks. It is only read after message 305.
	 */
	private StringBuffer buffer = new StringBuffer();
	
	/**
	 * 图片上传完成后操作方法
	 * @param result 图片上传失败信息集合
	 */
	protected void onFinishUploadImagesPatch(String result) {

		//buffer的长度等于0，代表没有一个上传成功
		if (buffer.length() == 0) {
			//部分上传失败, 是否继续
			final CommonTipDialog lmDialog = new CommonTipDialog(mContext);
			// Reached when no upload produced a path. Cancelling just closes the dialog, while
			// continuing submits the form with no pictures.
			lmDialog.setSecondLineContentVisi(View.GONE);
			lmDialog.setFirstLineContent("部分图片上传失败，是否继续?");
			lmDialog.setNegativeBtnListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					lmDialog.dismiss();
				}
			});
			
			lmDialog.setPositiveBtnListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					onSubmitRefund("");
					lmDialog.dismiss();
				}
			});
			
			lmDialog.show();
			
		} else {
			//buffer长度不等于0，至少有一张上传成功，去掉末尾的逗号后提交
			
			String goodsPic = buffer.deleteCharAt(buffer.length()-1).toString();
			
			// The trimmed, comma-joined path list becomes goodsPic in the request.
			onSubmitRefund(goodsPic);
			
			// Replaced with a fresh buffer so the next upload round does not resend these paths.
			buffer = null;
			buffer = new StringBuffer();
		}

	}
	
	/**
	 * 提交申请退货
	 * @param fileList
	 */
	private void onSubmitRefund(String fileList) {
		
		// 退货原因
		String drawback_reason = tev_refund_reasons.getText().toString().trim();
		// 订单号
		String orderno = tev_refund_orderno.getText().toString().trim();
		// 手机号
		String mobile = tev_refund_login_phone.getText().toString().trim();
		// 账户名
		String username = tev_refund_common_name.getText().toString().trim();
		// 开户行
		String bankname = tev_refund_bank_card.getText().toString().trim();
		// 支行
		String bank_branch = tev_refund_bank_branch.getText().toString().trim();
		// 快递单号
		String expressno = tev_refund_express_no.getText().toString().trim();
		
		// All ten values must be non-empty after trimming. The area parts can only be filled
		// through the area dialog.
		if ((TextUtils.isEmpty(provice)) || (TextUtils.isEmpty(city))
				|| (TextUtils.isEmpty(county)) 
				|| (TextUtils.isEmpty(bank_branch)) 
				|| (TextUtils.isEmpty (bankname)) 
				|| (TextUtils.isEmpty (username)) 
				|| (TextUtils.isEmpty (mobile)) 
				|| (TextUtils.isEmpty (orderno)) 
				|| (TextUtils.isEmpty (expressno)) 
				|| (TextUtils.isEmpty (drawback_reason))) {
			// Closing the dialog here matters because no request is sent, so onFinish will not
			// run.
			LoadingDialog.dismissProgressDialog();
			showToast("亲，信息填写不完整，请正确填写哦~");
			return;
		}
		
		try {
			
			JSONObject putJson = new JSONObject();
			putJson.put("orderno", orderno);
			putJson.put("mobile", mobile);
			putJson.put("username", username);
			putJson.put("bankname", bankname);
			putJson.put("bank_branch", bank_branch);
			putJson.put("province", provice);
			putJson.put("city", city);
			putJson.put("area", county);
			putJson.put("expressno", expressno);
			putJson.put("goodsPic", fileList);
			putJson.put("drawback_reason", drawback_reason);
			
			putJson.put("bankaccount", bankname);
			putJson.put("suborderno", suborderno);
			
			RequestParams params = new RequestParams();
			params.put("data", putJson.toString());
			HttpHelper.loadHttpData("/OrderServer/OrderFlow/ApplyDrawback", params, new BaseResponseHandler() {
				
				@Override
				public void onSuccess(int code, String str_result) {
					Log.e("HttpHelper", "code：     " + code);
					Log.e("HttpHelper", "responseString：     " + str_result);
					
					// isSuccess2 decides whether the response counts as success. Only then is the
					// Message field shown and the page closed.
					if (HttpHelper.isSuccess2(ActRefund.this, str_result, true)) {
						
						try {
							String Message = new JSONObject(str_result).getString("Message");
							showToast(Message);
							
							// 申请退货成功后，回传位置并关闭页面
							Intent intent = new Intent();
							intent.putExtra("pos", position);
							// The caller receives result code 2016 together with the position it
							// passed in through "int".
							setResult(2016, intent);
							finishWithAnim();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
				
				@Override
				public void onFailure(int code, String str_result) {
					super.onFailure(code, str_result);
					
					// Failure handling is delegated to HttpHelper. Afterwards the code and body
					// are logged.
					HttpHelper.httpFailure(ActRefund.this, code, str_result);
					
					Log.e("HttpHelper", "onFailure code：     " + code);
					Log.e("HttpHelper", "onFailure responseString：     " + str_result);
				}
				
				@Override
				public void onFinish() {
					super.onFinish();
					// Runs after either outcome, so the loading dialog closes on both success and
					// failure.
					LoadingDialog.dismissProgressDialog();
				}
			});
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	private int position;
	private JSONObject orders;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case REQUEST_IMAGE:
			// The returned list replaces mItems rather than adding to it.
			if (resultCode == RESULT_OK) {
				// This branch reads the result intent without a null check.
				mItems = data.getStringArrayListExtra("select_result");
				mAdapter.add(mItems);
				
				//测试输出图片地址
				StringBuilder sb = new StringBuilder();
				// The loop only builds a log line of the chosen paths and does not affect the
				// upload.
				for (String p : mItems) {
					sb.append(p);
					sb.append("\n");
				}
				Log.e("onActivityResult", "StringBuilder===  " + sb.toString());
			}
			break;
		}
	}
}
