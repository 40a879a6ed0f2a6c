/*
 * Screen for adding a new delivery address or editing an existing one. onAfterView reads every
 * address field from the launching Intent, wires the views, then either fills the form (edit mode)
 * or loads the stored username (add mode). Picking an area through ChoiseAreaDialog replaces the
 * province, city and county names and codes held in fields. Saving validates the form and packs it
 * into a fixed-order string array. runEditBookTask maps that array to request parameters and
 * starts one PublicAsyncTask; editHandler handles the reply and clears the task through
 * stopAllTask, which onDestroy also calls.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.dialog.ChoiseAreaDialog;
import com.welretra.taojibijiashenqi.util.PublicAsyncTask;
import com.welretra.taojibijiashenqi.util.SharedPreferencesUtil;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_add_address)
@SuppressLint("HandlerLeak")
public class AddAddressActivity extends BaseActivity {

	
	@ViewById(R.id.et_consignee_name)
	EditText et_consignee_name;
	@ViewById(R.id.et_consignee_phone)
	EditText et_consignee_phone;
	@ViewById(R.id.et_consignee_address)
	EditText et_consignee_address;
	@ViewById(R.id.et_consignee_zip)
	EditText et_consignee_zip;
	@ViewById(R.id.tv_address) 
	TextView tv_address;
	@ViewById(R.id.btn_save)
	Button btn_save;
	@ViewById(R.id.cb_set_defult)
	CheckBox cb_defult;
	

	/**
	 * Holds the running request; while it is non-null, runEditBookTask starts no second request,
	 * until stopAllTask cancels it and sets it back to null.
	 */
	private PublicAsyncTask editBookTask=null;
	/**
	 * Kept so editHandler can still read the "page_from" extra when the reply arrives.
	 */
	private Intent editIntent=null;
	
	/**
	 * Area names shown in tv_address and sent on save; seeded from the Intent and replaced only
	 * when the dialog confirms a full selection.
	 */
	private String provice=null;
	private String city=null;
	private String county=null;
	
	/**
	 * Area codes sent next to the names; set at the same points as the names.
	 */
	private String proviceCode=null;
	private String cityCode=null;
	private String countyCode=null;
	
	/**
	 * Starts empty but is overwritten at the end of onAfterView, so it always ends up equal to
	 * pay_usertel.
	 */
	private String pay_username = "";
	private String pay_usertel = null;
	
	/**
	 * True makes onAfterView prefill the form and doAddBook send consignee_id; false sends an
	 * empty id, which creates a new address.
	 */
	private boolean isEdit=false;
	private String consignee_id=null;
	
	private String receiveUserName=null;
	private String receiveUserTel=null;
	
	private String deliveryAddress=null;
	private String deliveryZip=null;
	/**
	 * Any nonzero Intent value checks the box; doAddBook then rewrites it as 1 or 0 from the
	 * checkbox.
	 */
	private int isdefult=0;
		
	private static final int MAX_CHARACTER_COUNT = 200;
	
	@AfterViews
	@Override
	protected void onAfterView() {
		mContext=this;
		setTopViewTitleBack(getString(R.string.address_add_title));
	    editIntent=getIntent();
	    consignee_id=editIntent.getStringExtra("consignee_id");
	    isEdit=editIntent.getBooleanExtra("isEdit",false);
	    receiveUserName=editIntent.getStringExtra("receiveUserName");
	    receiveUserTel=editIntent.getStringExtra("receiveUserTel");
	    provice=editIntent.getStringExtra("provice");
	    proviceCode=editIntent.getStringExtra("provicecode");
	    city=editIntent.getStringExtra("city");
	    cityCode=editIntent.getStringExtra("citycode");
	    county=editIntent.getStringExtra("deliveryArea");
	    countyCode=editIntent.getStringExtra("deliveryAreacode");
	    deliveryAddress=editIntent.getStringExtra("deliveryAddress");
	    deliveryZip=editIntent.getStringExtra("deliveryZip");
	    
	    // In add mode initValue replaces this with the stored "username" value.
	    pay_usertel = editIntent.getStringExtra("pay_usertel");
	    
	    isdefult=editIntent.getIntExtra("isdefult",0);
		// initView runs before the form is filled, so the checkbox and the area dialog start from
		// the Intent values read above.
		initView();
		if(isEdit)
		{
			setControlValue();									
		}
		else
		{
			initValue();
		}

		// Runs after initValue, so in add mode both user params carry the stored username and in
		// edit mode both carry the Intent's pay_usertel.
		pay_username = pay_usertel;

	}

	private void setControlValue() {

		et_consignee_name.setText(receiveUserName);
		
		// move the cursor to the end of the name text
		CharSequence text =et_consignee_name.getText();
		// An EditText's text is normally Spannable, so this puts the cursor after the prefilled
		// name.
		if (text instanceof Spannable) {
			Spannable spanText = (Spannable) text;
			Selection.setSelection(spanText, text.length());
		}

		et_consignee_phone.setText(receiveUserTel);
		// For example, provice "A", city "B", county "C" show as "A B C".
		tv_address.setText(provice+" "+city+" "+county);
		et_consignee_address.setText(deliveryAddress);
		et_consignee_zip.setText(deliveryZip);
	}

	private void initValue() {

		pay_usertel=SharedPreferencesUtil.getInstance(mContext).getStringValue("username");
		
	}
	

	private void initView() {
		
		//default view
		if(isdefult==0)
		{
			cb_defult.setChecked(false);
		}else
		{
			cb_defult.setChecked(true);
		}
		
		//save book
		btn_save.setOnClickListener(this);
		
		
		// A single dialog instance, seeded with the area from the Intent, is reused on every tap
		// on tv_address.
		final ChoiseAreaDialog mDialog = new ChoiseAreaDialog(mContext,
				provice, city, county);
		
		//choise area
		tv_address.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Both button listeners are reassigned on each tap, just before the dialog is
				// shown.
				mDialog.setCancelBtnListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mDialog != null) {
							mDialog.cancel();
						}
						
					}
				});
				mDialog.setOkBtnListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A partial selection leaves the dialog open with a toast and changes no
						// stored field.
						if (!mDialog.isFullArea()) {
							Toast.makeText(mContext, getString(R.string.choise_full_area), Toast.LENGTH_LONG).show();
						}else {

							provice=mDialog.getProvince();
							city=mDialog.getCity();
							county=mDialog.getCounty();
							
							proviceCode=mDialog.getProvinceCode();
							cityCode=mDialog.getCityCode();
							countyCode=mDialog.getCountyCode();
							
							 String area = null;
							 
							 area = provice;
						        area += " " + city;
						        area += " " + county;
						        // The joined text lands in tv_address, which isSatisfyCondition
						        // later requires to be non-empty.
						        getArea(area);
							if (mDialog != null) {
								mDialog.cancel();
							}
						}
					}
				});
				
				if (!mDialog.isShowing()) {
					mDialog.show();
				}
				
			}
		});
	
		et_consignee_address.addTextChangedListener(new TextWatcher() {
			// One Toast object is kept and shown again on each over-limit edit.
			Toast mToast = null;
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				final int nSelStart = et_consignee_address.getSelectionStart();
				final int nSelEnd = et_consignee_address.getSelectionEnd();
				// Example: with 201 characters and the cursor at 150 after typing, delete(149,
				// 150) removes the character just before the cursor, bringing the length back to
				// 200. setTextKeepState writes the text back and keeps the cursor position.
				// Long-click is disabled at or over the limit and turned back on below it.
				final boolean nOverMaxLength = (s.length() > MAX_CHARACTER_COUNT);
				if (nOverMaxLength) {
					et_consignee_address.setLongClickable(false);
					if (mToast == null) {
						mToast = Toast.makeText(mContext, "输入字数已经是最大限制200字了",
								Toast.LENGTH_SHORT);
					}
					mToast.show();
					
					s.delete(nSelStart-1, nSelEnd);
					et_consignee_address.setTextKeepState(s);
				} else if (s.length() == MAX_CHARACTER_COUNT) {
					et_consignee_address.setLongClickable(false);
					if (mToast == null) {
						mToast = Toast.makeText(mContext, "输入字数已经是最大限制200字了",
								Toast.LENGTH_SHORT);
					}
					mToast.show();
				} else {
					et_consignee_address.setLongClickable(true);
				}
			}
		});

	}
	
	private void getArea(String area) {
		tv_address.setText(area);
	}

	
	@Override
	protected void onDestroy() {
		// Cancels any request still running before the activity is torn down.
		stopAllTask();
		super.onDestroy();
	}
		
	@Override
	public void onClick(View v) {

		// The top-left view closes the screen; the save button runs doAddBook.
		switch (v.getId()) {
		case R.id.iv_top_left:
		    finish();
		break;
		case R.id.btn_save:
		  doAddBook();
		break;

		default:
			break;
		}
		
	}
	
	/**
	 * Checks name, phone, area text and detail address in that order, each after trimming, and
	 * stops at the first empty one with a toast. The zip code is optional.
	 */
	private boolean isSatisfyCondition() {

		if (et_consignee_name.getText().toString().trim().length() <= 0) {
			Toast.makeText(mContext, getString(R.string.consignee_name_not_null),Toast.LENGTH_SHORT).show();
			et_consignee_name.setFocusable(true);
			return false;
		}

		if (et_consignee_phone.getText().toString().trim().length() <= 0) {

			Toast.makeText(mContext, getString(R.string.consignee_phone_not_null), Toast.LENGTH_SHORT).show();
			et_consignee_phone.setFocusable(true);
			return false;
		}

		if (tv_address.getText().toString().trim().length() <= 0) {

			Toast.makeText(mContext, getString(R.string.choise_address_not_null), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (et_consignee_address.getText().toString().trim().length() <= 0) {

			Toast.makeText(mContext, getString(R.string.consignee_address_not_null), Toast.LENGTH_SHORT).show();
			et_consignee_address.setFocusable(true);
			return false;
		}

		return true;
	}
	
	private void doAddBook() {
		
		String consigneeId="";
		if(isEdit)
			consigneeId=consignee_id;
		
		// The checkbox is read before validation, so isdefult updates even when validation then
		// fails.
		if(cb_defult.isChecked())
		{
			isdefult=1;
		}else
		{
			isdefult=0;
		}
		
		if (isSatisfyCondition()) {
			
			// The order here must match the indexes runEditBookTask reads, for example index 3 is
			// the default flag and index 13 the zip.
			String[] values={consigneeId, pay_username, pay_usertel, isdefult+"", et_consignee_name.getText().toString(),
					et_consignee_phone.getText().toString(), provice, proviceCode, city, cityCode, county, countyCode,
					et_consignee_address.getText().toString(), et_consignee_zip.getText().toString()};
			
			runEditBookTask(values);
		}
		
	}
	
	private void runEditBookTask(String[] values) {
		
		// The progress dialog is shown on every save, even when a request is already running and
		// no new one starts.
		LoadingDialog.showProgressDialog(mContext,editHandler);
		
		if(editBookTask==null)
		{
			RequestParams params = new RequestParams();
			params.put("consignee_id", values[0]);
			params.put("pay_username", values[1]);
			params.put("pay_usertel", values[2]);
			// values[3] is always "0" or "1" here, because doAddBook builds it from isdefult.
			params.put("isdefult", Integer.parseInt(values[3]));
			params.put("receiveUserName", values[4]);
			params.put("receiveUserTel", values[5]);
			params.put("provice", values[6]);
			params.put("provicecode", values[7]);
			params.put("city", values[8]);
			params.put("citycode", values[9]);
			params.put("deliveryArea", values[10]);
			params.put("deliveryAreacode", values[11]);
			params.put("deliveryAddress", values[12]);
			params.put("deliveryZip", values[13]);
			
			// 107 is the message code the reply arrives under; editHandler matches on it.
			editBookTask=new PublicAsyncTask(mContext, editHandler,
					"/StoreServer/Store/EditBook", 107,params);
			editBookTask.execute();
		}
		
	}

	Handler editHandler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(Message msg) {
			
			// The progress dialog is dismissed for every message, whatever its code.
			LoadingDialog.dismissProgressDialog();

			try {
				switch (msg.what) {
				case 0:// network timeout
					Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
					break;

				case 107:
					// When handleHttpResult accepts the reply, the screen sets RESULT_OK and
					// finishes. Otherwise a failure toast names add or edit, and the screen stays
					// open for another try.
					if (handleHttpResult(msg.obj.toString(), true, false)) {
						if(isEdit)
							Toast.makeText(mContext, getString(R.string.book_edit_success), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(mContext, getString(R.string.book_add_succuss), Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						setResult(RESULT_OK, intent);

						if("CommitOrder".equals(editIntent.getStringExtra("page_from")))
						{
							intent.putExtra("address", msg.obj.toString());
						}
						finish();
					}else {
						if (isEdit) {
							Toast.makeText(mContext,getString(R.string.book_edit_fail), Toast.LENGTH_SHORT).show();
						}else
						Toast.makeText(mContext, getString(R.string.book_add_fail), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(mContext, getString(R.string.common_network_timeout), Toast.LENGTH_SHORT).show();
				return;
			} finally {
				// Runs on every message, including after the return in catch, so editBookTask is
				// cleared and the next save can start a fresh request.
				stopAllTask();
			}
		};
	};

	
	/**
	 * Does nothing when no task is held.
	 */
	private void stopAllTask() {

		if (editBookTask != null) {
			editBookTask.cancel();
			editBookTask = null;
		}
	}
	
	

}
