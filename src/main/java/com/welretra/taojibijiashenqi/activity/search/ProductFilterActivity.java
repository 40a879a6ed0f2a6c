/*
 * Hosts the brand and price filter fragments in a tab host whose own tab bar is hidden, and two
 * radio buttons switch between them. Setup runs in a fixed order: the top bar is set first, then
 * the tab host is set up with the fragment manager before any tab is added, and the listeners are
 * attached last. The shown fragments set this activity's result and finish it, so the caller gets
 * code 10 with a brand or code 20 with a price range. The cancel button goes back without setting
 * a result.
 */
package com.welretra.taojibijiashenqi.activity.search;

import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * @description :商品筛选界面。上层有两个按钮，分别进入品牌和价格筛选界面。
 */
@EActivity(R.layout.activity_product_filter)
public class ProductFilterActivity extends BaseActivity {

	@ViewById(android.R.id.tabhost)
	FragmentTabHost mTabHost;
	@ViewById
	RadioButton rb_brand;
	@ViewById
	RadioButton rb_price;
	/**
	 * These indices follow the order in which initTabHost adds the tabs, brands first and price
	 * second.
	 */
	private final int BRANDS_INDEX = 0;
	private final int PRICE_INDEX = 1;

	@Override
	@AfterViews
	protected void onAfterView() {
		mContext = this;
		initView();
	}

	private void initView() {
		initTopView();
		initTabHost();
		initEvent();
	}

	private void initTopView() {
		setTopView(getString(R.string.search_fliter),
				getString(R.string.common_cancel), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
	}

	private void initTabHost() {
		// setup must run before addTab, and each tab's fragment is placed in realtabcontent.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		mTabHost.getTabWidget().setDividerDrawable(null);
		// With the tab bar hidden and empty indicators, only the radio buttons can change the tab.
		mTabHost.getTabWidget().setVisibility(View.GONE);
		mTabHost.addTab(mTabHost.newTabSpec("brandsFilter").setIndicator(""),
				FilterBrandsFragment_.class, null);
		mTabHost.addTab(mTabHost.newTabSpec("priceFilter").setIndicator(""),
				FilterPriceFragment_.class, null);
		// The brand page is the one shown first.
		mTabHost.setCurrentTab(BRANDS_INDEX);
	}

	private void initEvent() {
		rb_brand.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				// Only the newly checked button acts, so the uncheck event from the other button
				// does not switch tabs.
				if (isChecked) {
					mTabHost.setCurrentTab(BRANDS_INDEX);
				}
			}
		});
		rb_price.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if (isChecked) {
					mTabHost.setCurrentTab(PRICE_INDEX);
				}
			}
		});
	}

}
