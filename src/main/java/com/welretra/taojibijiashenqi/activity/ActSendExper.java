/*
 * Runs a screen for posting a rated review of one product. It reads the product JSON and id from
 * the launching Intent, shows the product's image and name, and loads selectable tags for the
 * product's category. The user then picks tags, a score, text and images. On submit, onSubmitData
 * checks tags, text and score in that order. With images, UploadImagesUtils uploads them: its
 * per-image callbacks collect returned paths into buffer or set uploadFailed, and its completion
 * message on handler either posts with the joined paths or asks whether to post without images.
 * submitExper sends the final request and, on success, returns result 20158 and closes.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.squareup.picasso.Picasso;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.image.BaseSelectActivity;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.util.UploadImagesUtils;
import com.welretra.taojibijiashenqi.widget.MultiLineRadioGroup;
import com.welretra.taojibijiashenqi.widget.RatingBarView;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发布心得
 */
@SuppressLint("HandlerLeak")
public class ActSendExper extends BaseSelectActivity implements MultiLineRadioGroup.OnCheckedChangedListener,
        AdapterView.OnItemLongClickListener {

    /**
     * Holds tag choices as "name,id" strings added by onJsonProcessing; onItemChecked turns the
     * checked ones into mSelectLabels.
     */
    private MultiLineRadioGroup mCallingGroup;
    private EditText mContentEdit;
    /**
     * Its listener sets isYoumake to 1 when checked and 2 when unchecked.
     */
    private CheckBox mIsYoumake;
    /**
     * Read from the "bundle" extra and sent as articleid in submitExper.
     */
    private String mProductId;
    /**
     * Parsed from the "string" extra; stays null if parsing fails, which later makes CateId fall
     * back to "0".
     */
    private JSONObject mProductJson;
    private RatingBarView mRatingBar;
    private Button mSubmitBtn;
    /**
     * Category id sent to GetTags; "0" when the product JSON has no CateId or could not be parsed.
     */
    private String CateId = "0";
    /**
     * Comma-joined ids of the checked tags, or null when none are checked, which blocks
     * submission.
     */
    private String mSelectLabels;
    /**
     * Accumulates every "name,id" entry returned by GetTags before they are handed to
     * mCallingGroup.
     */
    private List<String> labels = new ArrayList<String>();
    /**
     * Stays 0 until the user rates, and onSubmitData refuses any score that is not above 0.
     */
    private int mRatingScore = 0;
    private GridView mSelectGrid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_sendexper);
        mContext = this;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ((TextView) findViewById(R.id.tv_top_title)).setText("发布评价");
        ImageButton back = (ImageButton) findViewById(R.id.iv_top_left);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finishWithAnim();
            }
        });
		// All setup below, including initView, runs only when an Intent is present.
		Intent intent = getIntent();
		if (intent != null) {
		    mIsYoumake = (CheckBox) findViewById(R.id.is_youmake);
            mIsYoumake.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        isYoumake = 1;
                    } else {
                        isYoumake = 2;
                    }
                }
            });
			mSelectGrid = (GridView) findViewById(R.id.select_grid);
            mSelectGrid.setOnItemLongClickListener(this);
			// Binds the image picker grid from BaseSelectActivity, limited by IMAGE_MAX_SIZE.
			initSelect(mSelectGrid, IMAGE_MAX_SIZE);
			String data = intent.getStringExtra("string");
			mProductId = intent.getStringExtra("bundle");
			try {
				mProductJson = new JSONObject(data);
				String imgUrl = null;
				// Accepts either productImage_300_300 or Image_300_300, so product JSON with
				// either key still shows an image.
				try {
					imgUrl = mProductJson.getString("productImage_300_300");
				} catch (Exception e) {
					imgUrl = mProductJson.getString("Image_300_300");
				}
				Picasso.with(this).load(imgUrl).resize(400, 400).centerCrop()
						.placeholder(R.drawable.ic_default).error(R.drawable.ic_default)
						.into(((ImageView) findViewById(R.id.product_image)));
				// Falls back to productPrice as the displayed text when productName is missing.
				try {
					((TextView) findViewById(R.id.product_name)).setText(mProductJson
							.getString("productName"));
				} catch (Exception e) {
					((TextView) findViewById(R.id.product_name)).setText(mProductJson
							.getString("productPrice"));
				}
			} catch (JSONException e) {
				// If parsing fails or both keys of a pair are missing, the image and name are left
				// at their layout defaults.
				e.printStackTrace();
			}
			// Kept in its own try so a missing CateId, or a null mProductJson, only sets CateId to
			// "0".
			try {
				CateId = mProductJson.getString("CateId");
			} catch (Exception e) {
				CateId = "0";
			}
			// Called last because getProductLabels inside it reads CateId set just above.
			initView();
		}
	}

	private void initView() {
		mRatingBar = (RatingBarView) findViewById(R.id.rating_bar);
		mContentEdit = (EditText) findViewById(R.id.exper_content);
		// Caps the review text at 500 characters.
		mContentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(500) });
		mSubmitBtn = (Button) findViewById(R.id.submit);
		mSubmitBtn.setOnClickListener(this);
		mCallingGroup = (MultiLineRadioGroup) findViewById(R.id.calling);
		mCallingGroup.setOnCheckChangedListener(this);
		// Runs after mCallingGroup is assigned, because the response handler adds tags to it.
		getProductLabels();
		mRatingBar.setmClickable(true);
		mRatingBar.setOnRatingListener(new RatingBarView.OnRatingListener() {

			@Override
			public void onRating(Object bindObject, int ratingScore) {
				mRatingScore = ratingScore;
			}
		});
	}

	@Override
	public void onClick(View v) {
		// The base class handles its own clicks first; only the submit button is handled here.
		super.onClick(v);
		switch (v.getId()) {
		case R.id.submit:
			onSubmitData();
			break;
		}
	}

	/**
	 * Checks run in a fixed order and only the first failing one shows a toast: tags, then text,
	 * then score. With images, the progress dialog shown here is dismissed in handler's finally
	 * block.
	 */
	private void onSubmitData() {
		String content = mContentEdit.getText().toString().trim();
		if (TextUtils.isEmpty(mSelectLabels)) {
			showToast("请选择一个标签！");
		} else if (TextUtils.isEmpty(content)) {
			showToast("请输入心得内容！");
		} else if (mRatingScore > 0) {
            if(mItems.size()>0){
                LoadingDialog.showProgressDialog(ActSendExper.this);
                onUploadImages(mItems,content);
            }else{
                submitExper("");
            }
		} else {
			showToast("评价等级需大于零！");
		}
	}

    private UploadImagesUtils uploadImagesUtils;

    /**
     * Each image's result arrives separately; success appends a path and failure sets
     * uploadFailed. The choice of what to post waits for the completion message on handler.
     */
    private void onUploadImages(List<String> data,String content){
        uploadImagesUtils  = new UploadImagesUtils(this,handler,data,new UploadImagesUtils.UploadImageListener() {
            @Override
            public void onUploadSuccess(int what, String result) {

                try {
                    JSONObject json = new JSONObject(result);
                    // Status "1" appends the returned path plus a comma, so two images give "a,b,"
                    // until the trailing comma is trimmed.
                    if(json.getString("status").equals("1")){
                        Log.i("uploadImages","=========================上传文件成功");
                        String url = json.getString("path");
                        buffer.append(url+",");
                    }else{
                        // A non-"1" status is treated as a failed upload, which only sets
                        // uploadFailed.
                        onUploadFail(what,result);
                    }
                } catch (JSONException e) {
                    // A response that is not valid JSON opens the publish-or-give-up dialog at
                    // once and shows a parse-error toast.
                    onUploadImagesFail(e.getMessage());
                    Log.i("uploadImages","=========================上传文件失败："+"  "+e.getMessage());
                    showToast("上传结束获取地址解析错误！");
                }
            }

            @Override
            public void onUploadFail(int what, String result) {
                Log.i("uploadImages","=========================上传文件失败");
                uploadFailed = true;
            }
        });
        uploadImagesUtils.beginUploadImages();
    }
    /**
     * Starts at 2, matching the unchecked state of the checkbox.
     */
    int isYoumake = 2;
    int executeCount = 0;
    /**
     * Set by any failed image and cleared when the completion message is handled, so one bad image
     * changes the outcome of the whole batch.
     */
    boolean uploadFailed;

    private void onUploadImagesFail(String message){
        // The "发布" button posts the review with an empty image list; "放弃" only closes the dialog,
        // leaving the form as it is.
        new AlertDialog.Builder(this)
                .setMessage("上传图片失败，是否继续发布心得？")
                .setNegativeButton("发布", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitExper("");
                    }
                }).setNeutralButton("放弃", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }
    /**
     * Collects uploaded image paths for the current submission.
     */
    StringBuffer buffer = new StringBuffer();
    protected void onFinishUploadImagesPatch(){
        // Drops the trailing comma, e.g. "a,b," becomes "a,b", and then posts with that list.
        String images = buffer.deleteCharAt(buffer.length()-1).toString();
        Log.i("uploadImages","=========================上传文件完成，开始发布："+"  "+images);
        submitExper(images);
        buffer = null;
        // Gives the next submission an empty buffer.
        buffer = new StringBuffer();
    }
    /**
     * Receives the upload helper's messages; only the completion message is acted on.
     */
    Handler handler = new Handler(){
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            try {

                switch (msg.what) {
                    // all images uploaded
                    case 305:
                        // Releases the helper so the next submit builds a new one.
                        uploadImagesUtils.clean();
                        uploadImagesUtils = null;
                        Log.i("uploadImages","=========================上传文件成功："+"  "+(String)msg.obj);
                        // Once every upload has ended, a failure lets the user choose between
                        // publishing without images and giving up.
                        if (uploadFailed) {
                            uploadFailed = false;
                            // Discards paths from images that did succeed, since the user is
                            // offered posting without images.
                            buffer = new StringBuffer();
                            onUploadImagesFail((String) msg.obj);
                        } else {
                            onFinishUploadImagesPatch();
                        }
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                // Any exception while handling the message is shown as a network-timeout toast
                // with its message.
                showToast(getString(R.string.common_network_timeout)+e.getMessage());
            } finally {
                // Runs for every message, so the progress dialog from onSubmitData is always
                // closed here.
                LoadingDialog.dismissProgressDialog();
            }
        }
    };

    /**
     * 提交心得
     */
    public void submitExper(String images) {
        RequestParams params = new RequestParams();
        params.put("articleid", mProductId);
        params.put("tags", mSelectLabels);
        params.put("images", images);
        String content = mContentEdit.getText().toString().trim();
        params.put("question", content);
        params.put("score", mRatingScore);
        params.put("type", 1);
        SharedPreferencesUtil sharedPreferences = SharedPreferencesUtil.getInstance(mContext);
        // Store id and user name come from shared preferences, not from the form.
        params.put("storeId", sharedPreferences.getStringValue("storeid"));
        params.put("userName", sharedPreferences.getStringValue("username"));
        params.put("isBuy", 1);
        params.put("questionType", 1001);
        HttpHelper.loadHttpData("/ProductServer/Comments/AddFaq", params, new BaseResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        // This dialog is closed again in onFinish, whether the request succeeds or
                        // fails.
                        LoadingDialog.showProgressDialog(ActSendExper.this);
                    }

                    @Override
                    public void onSuccess(int code, String responseString) {
                        Log.e("HttpHelper", "onSuccess responseString：  " + responseString);
                        Log.e("HttpHelper", "onSuccess code：  " + code);
                        // Only a response accepted by isSuccess2 closes the screen, with result
                        // code 20158 for the caller.
                        if (HttpHelper.isSuccess2(ActSendExper.this, responseString, true)) {
                            showToast("发表评论成功！");
                            ActSendExper.this.setResult(20158);
                            ActSendExper.this.finishWithAnim();
                        }
                    }

                    @Override
                    public void onFailure(int code, String responseString) {
                        super.onFailure(code, responseString);
                        Log.e("HttpHelper", "onFailure responseString：  " + responseString);
                        Log.e("HttpHelper", "onFailure code：  " + code);
                        HttpHelper.httpFailure(ActSendExper.this, code, responseString);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingDialog.dismissProgressDialog();
                    }
                });
    }

    @Override
    public void onItemChecked(MultiLineRadioGroup group, int index, boolean isChecked) {
        // Each checked value is a "name,id" string built in onJsonProcessing.
        List<String> labs = group.getCheckedValues();
        if (null != labs && labs.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (String lab : labs) {
                // Skips the name and keeps the id, e.g. "Taste,12" contributes "12".
                StringTokenizer commaToken = new StringTokenizer(lab, ",");
                commaToken.nextToken();
                String token = commaToken.nextToken();
                sb.append(token);
                sb.append(",");
            }
            // Removes the trailing comma, so checked tags with ids 12 and 7 give "12,7". When
            // nothing is checked, no tag is selected.
            mSelectLabels = sb.substring(0, sb.length() - 1);
            Log.e("MultiLineRadioGroup", "SelectLabels：  " + mSelectLabels);
        } else {
            // Clearing it makes onSubmitData ask for a tag again.
            mSelectLabels = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On a successful image pick, the returned "select_result" list replaces mItems and is
        // added to the grid adapter.
        if (requestCode == REQUEST_IMAGE) {
            if (resultCode == RESULT_OK) {
                mItems = data.getStringArrayListExtra("select_result");
                mAdapter.add(mItems);
                StringBuilder sb = new StringBuilder();
                for (String p : mItems) {
                    sb.append(p);
                    sb.append("\n");
                }
                Log.e("onActivityResult", "StringBuilder===  " + sb.toString());
            }
        }
    }

    /**
     * 获取商品标签
     */
    private void getProductLabels() {

        RequestParams params = new RequestParams();
        // CateId was set in onCreate before initView triggered this call.
        params.put("categoryid", CateId);
        HttpHelper.loadHttpData("/ProductServer/Comments/GetTags", params,new BaseResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingDialog.showProgressDialog(ActSendExper.this);
                    }

                    @Override
                    public void onSuccess(int code, String responseString) {
                        Log.e("HttpHelper", "onSuccess responseString：  " + responseString);
                        Log.e("HttpHelper", "onSuccess code：  " + code);
                        // Only responses accepted by isSuccess2 are parsed into tags.
                        if (HttpHelper.isSuccess2(ActSendExper.this, responseString, true)) {
                            onJsonProcessing(responseString);
                        }
                    }

                    @Override
                    public void onFailure(int code, String responseString) {
                        super.onFailure(code, responseString);
                        HttpHelper.httpFailure(mContext, code, responseString);
                        Log.e("HttpHelper", "onFailure responseString：  " + responseString);
                        Log.e("HttpHelper", "onFailure code：  " + code);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingDialog.dismissProgressDialog();
                    }
                });
    }

    /**
     * Json数据处理
     *
     * @param responseString
     *            Json原
     */
    private void onJsonProcessing(String responseString) {
        try {
            JSONObject allData = new JSONObject(responseString);
            // Expects a "Data" array whose objects carry "tagsName" and "id".
            JSONArray data = allData.getJSONArray("Data");
            int len = data.length();
            for (int i = 0; i < len; i++) {
                JSONObject itemJson = data.getJSONObject(i);
                String tagName = itemJson.getString("tagsName");
                String tagId = itemJson.getString("id");
                // Stored as "name,id", the format onItemChecked splits on the comma.
                this.labels.add(tagName + "," + tagId);
            }
            // Added only after the whole array parsed; a JSON error midway leaves the group
            // without any of the tags.
            mCallingGroup.addAll(labels);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        new AlertDialog.Builder(this).setMessage("确定要删除该文件吗？")
                .setNegativeButton(getString(R.string.common_confirm), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        remove(position);
                    }
                }).setNeutralButton(getString(R.string.common_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
        // Returning true consumes the long press so no normal item click follows.
        return true;
    }
}
