package com.welretra.taojibijiashenqi.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.MyApplication_;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.widget.androidimageslider.SliderLayout;

import org.androidannotations.api.SdkVersionHelper;
import org.androidannotations.api.builder.ActivityIntentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class GoodsDetailActivity_
  extends GoodsDetailActivity
  implements HasViews, OnViewChangedListener
{

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    init_(savedInstanceState);
    super.onCreate(savedInstanceState);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
    setContentView(R.layout.activity_goods_detail);
  }

  private void init_(Bundle savedInstanceState) {
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    application = MyApplication_.getInstance();
  }

  @Override
  public void setContentView(int layoutResID) {
    super.setContentView(layoutResID);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view, ViewGroup.LayoutParams params) {
    super.setContentView(view, params);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  @Override
  public void setContentView(View view) {
    super.setContentView(view);
    onViewChangedNotifier_.notifyViewChanged(this);
  }

  public static IntentBuilder_ intent(Context context) {
    return new IntentBuilder_(context);
  }

  public static IntentBuilder_ intent(android.support.v4.app.Fragment supportFragment) {
    return new IntentBuilder_(supportFragment);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (SdkVersionHelper.getSdkInt()< 5) {
      if (keyCode == KeyEvent.KEYCODE_BACK
          && event.getRepeatCount() == 0) {
        onBackPressed();
      }
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    tv_top_title = ((TextView) hasViews.findViewById(R.id.tv_top_title));
    ll_search = ((LinearLayout) hasViews.findViewById(R.id.ll_search));
    tv_search_type = ((TextView) hasViews.findViewById(R.id.tv_search_type));
    iv_top_left = ((ImageButton) hasViews.findViewById(R.id.iv_top_left));
    iv_top_right = ((ImageButton) hasViews.findViewById(R.id.iv_top_right));
    et_seacrh_keyword = ((EditText) hasViews.findViewById(R.id.et_seacrh_keyword));
    tv_right_title = ((TextView) hasViews.findViewById(R.id.tv_right_title));
    et_top_title = ((EditText) hasViews.findViewById(R.id.et_top_title));
    ll_related = ((LinearLayout) hasViews.findViewById(R.id.ll_related));
    iv_praise = ((ImageView) hasViews.findViewById(R.id.iv_praise));
    tv_header_praisnum = ((TextView) hasViews.findViewById(R.id.tv_header_praisnum));
    ll_address = ((TextView) hasViews.findViewById(R.id.ll_address));
    btn_cart = ((Button) hasViews.findViewById(R.id.btn_cart));
    tv_platform_tel = ((TextView) hasViews.findViewById(R.id.tv_platform_tel));
    ll_goods_related = ((LinearLayout) hasViews.findViewById(R.id.ll_goods_related));
    tv_header_rebate = ((TextView) hasViews.findViewById(R.id.tv_header_rebate));
    tv_header_stock = ((TextView) hasViews.findViewById(R.id.tv_header_stock));
    tv_header_price = ((TextView) hasViews.findViewById(R.id.tv_header_price));
    iv_code = ((ImageView) hasViews.findViewById(R.id.iv_code));
    ll_getmore = ((TextView) hasViews.findViewById(R.id.ll_getmore));
    tv_brand_tel = ((TextView) hasViews.findViewById(R.id.tv_brand_tel));
    tv_header_sold = ((TextView) hasViews.findViewById(R.id.tv_header_sold));
    ll_gift = ((LinearLayout) hasViews.findViewById(R.id.ll_gift));
    ll_detail = ((LinearLayout) hasViews.findViewById(R.id.ll_detail));
    ll_good_comment = ((TextView) hasViews.findViewById(R.id.ll_good_comment));
    ll_good_shop = ((TextView) hasViews.findViewById(R.id.ll_good_shop));
    tv_header_oldprice = ((TextView) hasViews.findViewById(R.id.tv_header_oldprice));
    sliderLayout = ((SliderLayout) hasViews.findViewById(R.id.sliderLayout));
    tv_header_title = ((TextView) hasViews.findViewById(R.id.tv_header_title));
    ll_goodpraise = ((RelativeLayout) hasViews.findViewById(R.id.ll_goodpraise));
    tv_gift = ((TextView) hasViews.findViewById(R.id.tv_gift));
    ll_good_cart = ((LinearLayout) hasViews.findViewById(R.id.ll_good_cart));
    btn_buy = ((Button) hasViews.findViewById(R.id.btn_buy));
    onAfterView();
  }

  public static class IntentBuilder_
      extends ActivityIntentBuilder<IntentBuilder_> {

    private android.support.v4.app.Fragment fragmentSupport_;

    public IntentBuilder_(Context context) {
      super(context, GoodsDetailActivity_.class);
    }

    public IntentBuilder_(android.support.v4.app.Fragment fragment) {
      super(fragment.getActivity(), GoodsDetailActivity_.class);
      fragmentSupport_ = fragment;
    }

    @Override
    public void startForResult(int requestCode) {
      if (fragmentSupport_!= null) {
        fragmentSupport_.startActivityForResult(intent, requestCode);
      } else {
        if (context instanceof Activity) {
          Activity activity = ((Activity) context);
          ActivityCompat.startActivityForResult(activity, intent, requestCode, lastOptions);
        } else {
          context.startActivity(intent);
        }
      }
    }

  }

}
