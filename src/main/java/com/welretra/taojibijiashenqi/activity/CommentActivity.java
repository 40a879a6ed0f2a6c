/*
 * Screen for posting a product review. onAfterView reads the product JSON from the "string" extra,
 * shows its title, price and image, and hooks three rating bars and a character counter. On
 * submit, selected images are uploaded first through UploadImagesUtils; each successful upload's
 * path is appended to buffer with a trailing comma. The handler's 305 message then trims the
 * buffer and hands it to onSubmitComments, which asks for confirmation if the failure list is
 * non-empty. onComment posts the review and closes the screen when the server reports success.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.dialog.CommonTipDialog;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.image.BaseSelectActivity;
import com.welretra.taojibijiashenqi.util.UploadImagesUtils;
import com.welretra.taojibijiashenqi.widget.RatingBarView;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;

@EActivity(R.layout.layout_appraise)
@SuppressLint("HandlerLeak")
public class CommentActivity extends BaseSelectActivity {

	@ViewById(R.id.appraise_content)
	EditText mContent;

	@ViewById(R.id.speed_rating)
	RatingBarView mSpeedBar;

	@ViewById(R.id.quality_rating)
	RatingBarView mQualityBar;

	@ViewById(R.id.attitude_rating)
	RatingBarView mAttitudeBar;

	@ViewById(R.id.edit_count)
	TextView mEditCount;
	@ViewById(R.id.select_grid)
	GridView mygridview;

	private String mAppraiseContent;// 评价内容
	private String mProductId;// 商品ID

	/**
	 * Created for each submission that has images, and cleaned up when the handler gets code 305.
	 */
	private UploadImagesUtils uploadImagesUtils;

	@AfterViews
	@Override
	protected void onAfterView() {
		mContext = this;
		initSelect(mygridview, IMAGE_MAX_SIZE);
		mSpeedBar.setmClickable(true);
		mSpeedBar.setOnRatingListener(new RatingBarView.OnRatingListener() {

			@Override
			public void onRating(Object bindObject, int ratingScore) {
				// Each rating listener only stores the score; a bar the user never touches is sent
				// as 0.
				speedNum = ratingScore;
			}
		});
		mQualityBar.setmClickable(true);
		mQualityBar.setOnRatingListener(new RatingBarView.OnRatingListener() {

			@Override
			public void onRating(Object bindObject, int ratingScore) {
				qualityNum = ratingScore;
			}
		});
		mAttitudeBar.setmClickable(true);
		mAttitudeBar.setOnRatingListener(new RatingBarView.OnRatingListener() {

			@Override
			public void onRating(Object bindObject, int ratingScore) {
				attitudeNum = ratingScore;
			}
		});
		mContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// After 120 characters, for example, the label reads 380 characters remaining.
				int num = 500
						- mContent.getText().toString().length();
				mEditCount.setText("还可以输入" + num + "个字符。");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mEditCount.setText("还可以输入500个字符。");
		// Any exception here is swallowed, so mProductId stays null and submit_btn refuses to
		// send.
		try {
			// 接受宝贝的json
			String json = getIntent().getStringExtra("string");
			orders = JSON.parseObject(json);
			Log.e("getIntent", "JSON=====" + orders);
			if (orders != null) {
				title = orders.getString("product");
				price = orders.getString("productPrice");
				imgUrl = orders.getString("productImage_300_300");
				mProductId = orders.getString("id");
				((TextView) findViewById(R.id.title)).setText(title);
				((TextView) findViewById(R.id.price)).setText("￥" + price);
				MyApplication.getInstance().displayImage(imgUrl,
						(ImageView) findViewById(R.id.http_image));
			}
		} catch (Exception e) {
		}
		setTopViewTitleBack(getString(R.string.title_goods_comment));
	}

	private String title;
	private String price;
	private String imgUrl;
	public JSONObject orders;// 接受第一个页面传过来的 商品json

	/**
	 * Shared by the loading dialog and UploadImagesUtils. Code 305 ends an upload batch, with
	 * msg.obj passed on as the failure JSON.
	 */
	Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {

			try {
				LoadingDialog.dismissProgressDialog();

				switch (msg.what) {
				case 305:
					releaseUploadImages();
					onFinishUploadImagesPatch((String) msg.obj);
					break;

				default:
					break;

				}
			} catch (Exception e) {

				Toast.makeText(mContext,
						getString(R.string.common_network_timeout),
						Toast.LENGTH_SHORT).show();
			}
		};
	};

	/**
	 * An empty buffer means no image path was collected, so filelist goes out empty. Otherwise the
	 * trailing comma is dropped, for example "u1,u2," becomes "u1,u2". A fresh buffer is then
	 * created so the next submission starts clean.
	 */
	protected void onFinishUploadImagesPatch(String failJson) {

		if (buffer.length() == 0) {
			onSubmitComments(mAppraiseContent, "", failJson);
		} else {
			String imgPara = buffer.deleteCharAt(buffer.length() - 1)
					.toString();
			onSubmitComments(mAppraiseContent, imgPara, failJson);
		}
		buffer = null;
		buffer = new StringBuffer();
	}

	/**
	 * Bound by method name to the submit_btn view. Empty text or a missing product id stops with a
	 * toast. Otherwise images are uploaded first if any were picked; if none were, the comment is
	 * posted directly with no image list.
	 */
	@Click
	void submit_btn() {
		Log.e("onClick","mItems================" + mItems);
		mAppraiseContent = mContent.getText().toString().trim();
		if (TextUtils.isEmpty(mAppraiseContent)) {
			showToast("评论内容未填写");
		} else if (TextUtils.isEmpty(mProductId)) {
			showToast("商品ID错误，请与管理员联系" + mProductId);
		} else {
			LoadingDialog.showProgressDialog(this, handler);
			if (mItems.size() > 0 && mItems != null) {
				onUploadImages(mItems, mAppraiseContent);
			} else {
				onSubmitComments(mAppraiseContent, "",null);
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// The submit case is empty because submit_btn handles that click.
		switch (v.getId()) {
		case R.id.submit_btn:

			break;
		}
	}

	private void onUploadImages(List<String> items, String content) {

		uploadImagesUtils = new UploadImagesUtils(mContext, handler, items,
				new UploadImagesUtils.UploadImageListener() {

					@Override
					public void onUploadSuccess(int index, String result) {

						// Each upload reply must carry status "1" for its "path" to be collected;
						// any other status goes to onUploadFail, which only logs.
						JSONObject jsonObject = JSON.parseObject(result);
						if (jsonObject.getString("status").equals("1")) {
							Log.i("uploadImages",
									"=========================上传文件成功");
							String url = jsonObject.getString("path");
							buffer.append(url + ",");

						} else {
							onUploadFail(index, result);
						}

					}

					@Override
					public void onUploadFail(int index, String result) {
						Log.i("uploadImages", "=========================上传文件失败");
					}
				});
		uploadImagesUtils.beginUploadImages();
	}

	/**
	 * Collects uploaded image paths as "path," entries; it is written by the upload callbacks and
	 * emptied by onFinishUploadImagesPatch.
	 */
	StringBuffer buffer = new StringBuffer();

	private void releaseUploadImages() {
		if (uploadImagesUtils != null) {
			uploadImagesUtils.clean();
			uploadImagesUtils = null;
		}
	}

	private void onSubmitComments(final String content, final String imgPara,
			String json) {
		// The failure count is the length of the JSON array. Empty or unparsable input counts as
		// zero, so the comment is posted without asking.
		int failCount = 0;
		if (!TextUtils.isEmpty(json)) {
			JSONArray jsonArray;
			try {
				jsonArray = new JSONArray(json);
				failCount = jsonArray.length();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (failCount == 0) {
			onComment(content, imgPara);
		} else {
			// When some uploads failed, the user chooses: cancel posts nothing, confirm posts with
			// only the images that succeeded.
			final CommonTipDialog lmDialog = new CommonTipDialog(mContext);
			lmDialog.setSecondLineContentVisi(View.GONE);
			lmDialog.setFirstLineContent("部分图片上传失败，是否继续发布?");
			lmDialog.setNegativeBtnListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					lmDialog.dismiss();
				}
			});
			lmDialog.setPositiveBtnListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onComment(content, imgPara);
					lmDialog.dismiss();
				}
			});
			lmDialog.show();
			Log.e("uploadImages", "==============failCount====" + failCount);
		}
	}

	private int speedNum = 0;// 物流速度评分
	private int qualityNum = 0;// 商品描述评分
	private int attitudeNum = 0;// 服务态度评分

	/**
	 * 提交评论
	 */
	private void onComment(String content, String imgPara) {
		// Scores go out as strings; filelist is the comma-joined path list, or empty.
		RequestParams requestParams = new RequestParams();
		requestParams.put("productid", mProductId);
		requestParams.put("content", content);
		requestParams.put("expressscore", String.valueOf(speedNum));
		requestParams.put("qualityscore", String.valueOf(qualityNum));
		requestParams.put("servicescore", String.valueOf(attitudeNum));
		requestParams.put("filelist", imgPara);
		HttpHelper.loadHttpData("/ProductServer/Comments/AddNewComments", requestParams,
				new BaseResponseHandler() {

					// The request shows its own progress dialog while it runs and dismisses it in
					// onFinish.
					public void onStart() {
						super.onStart();
						LoadingDialog.showProgressDialog(mContext);
					}

					public void onFinish() {
						super.onFinish();
						LoadingDialog.dismissProgressDialog();
					}

					@Override
					public void onSuccess(int code, String responseString) {
						System.out.println("result:" + responseString);
						// Only a response that isSuccess2 accepts shows the server's "Message" and
						// closes the screen; transport failures go to HttpHelper.httpFailure.
						if (HttpHelper.isSuccess2(CommentActivity.this, responseString,
								true)) {
							com.alibaba.fastjson.JSONObject jsonObject = JSON
									.parseObject(responseString);
							String message = jsonObject.getString("Message");
							showToast(message);
							finishWithAnim();
						}
					}

					@Override
					public void onFailure(int code, String responseString) {
						System.out.println("result:" + responseString + " code=" + code);
						HttpHelper.httpFailure(mContext, code, responseString);
					}
				});
	}

	/**
	 * img调用父类BaseSelectActivity的方法
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A picker result replaces mItems with the "select_result" list and adds it to the grid
		// adapter; the loop below only builds a log line.
		if (requestCode == REQUEST_IMAGE && resultCode == RESULT_OK) {

			// fetch the selected image
			mItems = data
					.getStringArrayListExtra("select_result");
			mAdapter.add(mItems);

			StringBuilder sb = new StringBuilder();
			for (String path : mItems) {
				sb.append(path);
				sb.append("\n");
			}
			Log.e("onActivityResult", "StringBuilder===  " + sb.toString());
		}
	}
}
