/*
 * Reads a low and a high whole-number price and returns them to the hosting activity under result
 * code 20. Empty fields or unparsable input show a notice and keep the page open, and a high price
 * below the low one shows a different notice.
 */
package com.welretra.taojibijiashenqi.activity.search;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;

import com.welretra.taojibijiashenqi.BaseFragment;
import com.welretra.taojibijiashenqi.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.fragment_filter_price)
public class FilterPriceFragment extends BaseFragment {
	@ViewById
	EditText et_price_high;
	@ViewById
	EditText et_price_low;
	@ViewById
	Button bt_confirm;

	@Override
	@AfterViews
	protected void onAfterViews() {
		mContext=getActivity();
	}
	@Click
	void bt_confirm() {
		String fromPriceInput = et_price_low.getText().toString().trim();
		String toPriceInput = et_price_high.getText().toString().trim();
		// Both fields must be filled, so a one-sided range such as "from 50" is rejected.
		if(!TextUtils.isEmpty(fromPriceInput)&&!TextUtils.isEmpty(toPriceInput)) {
			int fromPrice, toPrice;
			try {
				// A decimal such as 9.5 also fails to parse here.
				fromPrice=Integer.parseInt(fromPriceInput);
				toPrice=Integer.parseInt(toPriceInput);
			} catch (NumberFormatException e) {
				// A price too large for an int: the page stays open to correct it.
				showToast(R.string.search_filter_null);
				return;
			}
			// Equal values pass, so 100 and 100 return a single-price range.
			if(toPrice<fromPrice) {
				showToast(R.string.search_filter_notice);
			}else {
				Intent intent=new Intent();
				intent.putExtra("fromPrice", fromPrice);
				intent.putExtra("toPrice", toPrice);
				getActivity().setResult(20, intent);
				getActivity().finish();
			}
		}else {
			showToast(R.string.search_filter_null);
		}
		
	}
}
