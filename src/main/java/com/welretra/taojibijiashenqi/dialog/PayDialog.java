/*
 * Shows payment details in a dialog. The constructor inflates the layout and caches its text
 * views, buttons and image. The public setters then fill in the text, set the image background,
 * attach button listeners and choose how many buttons are visible. Callers build the dialog, call
 * the setters and then show it; no button does anything until a listener is set on it.
 */
package com.welretra.taojibijiashenqi.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.R;

/**
 * 支付信息dialog
 * 
 */
public class PayDialog extends Dialog {

    

	private TextView tvContent1;
	private TextView tvContent2;
	
	private TextView tvName;
	private TextView tvTel;
	private TextView tvAddress;
	private TextView tvMoney;
	private TextView tvOrderNo;

	private Button tvNegative;
	private Button tvPositive;
	private Button btn_tip_dialog_center;
	
	private ImageView img;

	private LinearLayout llcontainhead;

	private View mDialogView;
	private Context context;

	public PayDialog(Context context) {
		// Every instance uses the Dialog_common style, so callers cannot pick a theme.
		super(context, R.style.Dialog_common);
		mDialogView = LayoutInflater.from(context).inflate(
				R.layout.dialog_pay, null);
		setContentView(mDialogView);
		
		this.context = context;

		tvContent1 = (TextView) mDialogView.findViewById(R.id.tvContent1);
		tvContent2 = (TextView) mDialogView.findViewById(R.id.tvContent2);
		
		tvName = (TextView) mDialogView.findViewById(R.id.tvName);
		tvTel     = (TextView) mDialogView.findViewById(R.id.tvTel);
		tvAddress = (TextView) mDialogView.findViewById(R.id.tvAddress);
		tvMoney   = (TextView) mDialogView.findViewById(R.id.tvMoney);
		tvOrderNo = (TextView) mDialogView.findViewById(R.id.tvOrderNo);
		

		tvNegative = (Button) mDialogView
				.findViewById(R.id.btn_tip_dialog_negative);
		
		tvPositive = (Button) mDialogView
				.findViewById(R.id.btn_tip_dialog_positive);
		
		btn_tip_dialog_center = (Button) mDialogView.findViewById(R.id.btn_tip_dialog_center);
		
		img = (ImageView) mDialogView
				.findViewById(R.id.img);
		ChangeFont();
	}

	/**
	 * Empty body; the constructor calls it as its last step.
	 */
	private void ChangeFont() {

	}

	/** 设置按钮个数  控制消失*/
	public void setButtonNum(int num) {
		// BUTTON_ONE hides the negative and center buttons, leaving only the positive one;
		// BUTTON_TWO shows them again. Any other number changes nothing, and this method never
		// touches the positive button.
		switch (num) {
		case BUTTON_ONE:
			tvNegative.setVisibility(View.GONE);
			btn_tip_dialog_center.setVisibility(View.GONE);
			break;
		case BUTTON_TWO:
			tvNegative.setVisibility(View.VISIBLE);
			btn_tip_dialog_center.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/** 设置内容 */
	public void setFirstLineContent(String str) {
		tvContent1.setText(str);
	}

	public void setSecondLineContent(String str) {
		tvContent2.setText(str);
	}
	public void setTvNameContent(String str){
            tvName.setText(str);
	}
	public void setTvTelContent(String str){
        tvTel.setText(str);
	}
	public void setTvAddressContent(String str){
        tvAddress.setText(str);
	}
	public void setTvMoneyContent(String str){
        tvMoney.setText(str);
	}
	public void setTvOrderNoContent(String str){
        tvOrderNo.setText(str);
	}
	
	/**
	 * 设置背景图片的 resid
	 */
	public void setImageBackground(int resid){
		// Sets the background of the image view, not its image source, from a drawable resource
		// id.
		img.setBackgroundResource(resid);
	}

	/** 设置按钮监听事件 */
	public void setNegativeBtnListener(View.OnClickListener listener) {
		// Nothing in this class dismisses the dialog on a button tap, so a listener must call
		// dismiss if the dialog should close.
		tvNegative.setOnClickListener(listener);
	}

	public void setPositiveBtnListener(View.OnClickListener listener) {
		tvPositive.setOnClickListener(listener);
	}
	public void setCenterBtnListener(View.OnClickListener listener) {
		btn_tip_dialog_center.setOnClickListener(listener);
	}

	

	

	/**
	 * The only values setButtonNum acts on.
	 */
	public static final int BUTTON_ONE = 1;
	public static final int BUTTON_TWO = 2;

}
