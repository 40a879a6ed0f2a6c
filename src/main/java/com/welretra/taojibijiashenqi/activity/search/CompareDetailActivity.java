/*
 * Price-comparison screen. onAfterView attaches an empty ComparePriceAdapter, copies the search
 * filters from the launching Intent and posts them to the CompareStores endpoint. On a successful
 * reply, onShowCompareDetail fills in the title, the image pager with its indicator dots, and the
 * store list, whose first entry supplies the header price and store name. Tapping a store row
 * opens GoodsDetailActivity_ with that store's ids, and the show-more button expands the adapter
 * once. pricejsonarray is shared by the adapter refresh and the row-click lookup, so both see the
 * same store order.
 */
package com.welretra.taojibijiashenqi.activity.search;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.welretra.taojibijiashenqi.BaseActivity;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.GoodsDetailActivity_;
import com.welretra.taojibijiashenqi.adapter.ComparePriceAdapter;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.MyListView;
import com.welretra.taojibijiashenqi.widget.MyViewPager;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.activity_compare_detail)
public class CompareDetailActivity extends BaseActivity {

    @ViewById
    TextView tv_goods_name, tv_goods_price, tv_goods_salenum, tv_lowprice_from;

    @ViewById
    Button btn_show_more;

    @ViewById
    MyViewPager vp_gooddetail;

    @ViewById
    LinearLayout viewGroup;

    @ViewById
    MyListView lv_other_price;

    protected static final String TAG = "CompareDetailActivity";
    private ComparePriceAdapter comparepriceadapter;
    /**
     * Replaced by the server's stores array on success. Row clicks index into it by list position,
     * so it must stay the same array that was handed to the adapter.
     */
    private JSONArray pricejsonarray;
    /**
     * These filter fields start empty, but initIntentData overwrites each one with getStringExtra,
     * which yields null for any extra the caller did not supply.
     */
    private String productid = "";
    private String skuId = "";
    private String lng = "";
    private String lat = "";
    private String fromPrice = "";
    private String toPrice = "";
    private String brandId = "";
    private String keyWord = "";

    private ImageView imageView;
    private ImageView[] imageViews;

    /**
     * Image URLs that back the pager adapter. The list is created lazily and appended to in
     * showGoodsPicture.
     */
    private List<String> imglist;

    private GuidePageChangeListener guidePageChangeListener;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

    }

    @Click
    void btn_show_more() {
        // Expands the adapter and then hides the button, so the expansion can happen at most once
        // per screen.
        comparepriceadapter.showMore(true);
        comparepriceadapter.notifyDataSetChanged();
        btn_show_more.setVisibility(View.GONE);
    }

    @ItemClick(R.id.lv_other_price)
    void listItemClick(int pos) {
        try {
            // pos is the list position, which matches the index in pricejsonarray because the
            // adapter was given the same array. A missing key stops the launch and only prints the
            // stack trace.
            JSONObject ob = pricejsonarray.getJSONObject(pos);
            String storeid = ob.getString("storeId");
            String productid = ob.getString("productId");
            String skuid = ob.getString("skuId");
            Intent intent = new Intent(this, GoodsDetailActivity_.class);
            intent.putExtra("storeId", storeid);
            intent.putExtra("id", productid);
            intent.putExtra("skuid", skuid);
            startActivity(intent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @AfterViews
    @Override
    protected void onAfterView() {
        mContext = this;
        setTopViewTitleBack(getString(R.string.title_goods_compare));
        // The adapter must exist before the request starts, because the response handler only
        // swaps in new data and refreshes it.
        pricejsonarray = new JSONArray();
        comparepriceadapter = new ComparePriceAdapter(this, pricejsonarray);
        lv_other_price.setAdapter(comparepriceadapter);
        // Intent extras are read before onHttpData so that the request parameters carry them.
        initIntentData();
        onHttpData();
    }

    private void initIntentData() {
        productid = getIntent().getStringExtra("productId");
        skuId = getIntent().getStringExtra("skuId");
        lng = getIntent().getStringExtra("lng");
        lat = getIntent().getStringExtra("lat");
        fromPrice = getIntent().getStringExtra("fromPrice");
        toPrice = getIntent().getStringExtra("toPrice");
        brandId = getIntent().getStringExtra("brandId");
        keyWord = getIntent().getStringExtra("keyWord");
    }

    @SuppressWarnings("deprecation")
    private void showGoodsPicture(JSONArray path) throws JSONException {
        // URLs already in the list are kept, and the new ones are appended after them.
        if (imglist == null)
            imglist = new ArrayList<String>();
        for (int i = 0; i < path.length(); i++) {
            String filepath = path.getJSONObject(i).getString("original_path");
            imglist.add(filepath);
        }
        // The adapter is attached only after imglist is filled, because getCount reads its size.
        vp_gooddetail.setAdapter(fragmentPagerAdp);
        int mpage = path.length();
        imageViews = new ImageView[mpage];
        // Each dot is 12 by 12 pixels with a 5 pixel margin on each side, so three images give a
        // row of 3 x (12 + 10) = 66 pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(12, 12);
        layoutParams.setMargins(5, 0, 5, 0);
        // one page indicator dot per image; the first one is marked by onPageSelected(0)
        for (int i = 0; i < mpage; i++) {
            imageView = new ImageView(mContext);
            imageView.setLayoutParams(layoutParams);
            imageViews[i] = imageView;
            if (i != 0) {
                imageViews[i].setBackgroundResource(R.drawable.page_indicator);
            }
            viewGroup.addView(imageViews[i]);
        }
        guidePageChangeListener = new GuidePageChangeListener(imageViews);
        vp_gooddetail.setOnPageChangeListener(guidePageChangeListener);
        // Calling the listener directly marks dot 0 as selected and the rest as normal. With zero
        // images the listener's loop never runs, so no index is touched.
        guidePageChangeListener.onPageSelected(0);
    }

    /**
     * This is a field initializer, so the fragment manager is taken when the activity object is
     * constructed. Each page is an EnlargeFragment for one URL.
     */
    private FragmentStatePagerAdapter fragmentPagerAdp = new FragmentStatePagerAdapter(
            getSupportFragmentManager()) {
        @Override
        public int getCount() {
            return imglist.size();
        }

        @Override
        public Fragment getItem(int position) {
            return EnlargeFragment.newInstance(imglist.get(position));
        }

        // Returning POSITION_NONE makes the pager drop and rebuild every page whenever the adapter
        // is notified of a change.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            container.removeView(vp_gooddetail);
        }
    };

    private void onHttpData() {
        // The loading dialog is shown here and again in onStart; onFinish dismisses it once the
        // request ends.
        LoadingDialog.showProgressDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("productId", productid);
        params.put("skuId", skuId);
        params.put("lng", lng);
        params.put("lat", lat);
        params.put("fromPrice", fromPrice);
        params.put("toPrice", toPrice);
        params.put("brandId", brandId);
        params.put("keyWord", keyWord);
        HttpHelper.loadHttpData("/ProductServer/Product/CompareStores", params,
                new BaseResponseHandler() {

                    @Override
                    public void onStart() {
                        super.onStart();
                        LoadingDialog.showProgressDialog(mContext);
                    }

                    @Override
                    public void onFinish() {
                        super.onFinish();
                        LoadingDialog.dismissProgressDialog();
                    }

                    @Override
                    public void onSuccess(int code, String responseString) {
                        Log.i(TAG, " onSuccess responseString = "
                                + responseString);
                        // The body is parsed only when HttpHelper.isSuccess accepts it. Failures
                        // go to HttpHelper.httpFailure instead.
                        if (HttpHelper.isSuccess(CompareDetailActivity.this,
                                responseString, true))
                            onShowCompareDetail(responseString);
                    }

                    @Override
                    public void onFailure(int code, String responseString) {
                        super.onFailure(code, responseString);
                        HttpHelper.httpFailure(mContext, code, responseString);
                    }
                });
    }

    /**
     * Expects a Data object that holds product (with title and virtual_sell), productImages (with
     * original_path per entry) and stores. A missing key stops parsing at that point and leaves
     * the later views unchanged.
     */
    protected void onShowCompareDetail(String responseString) {
        try {
            JSONObject data = new JSONObject(responseString)
                    .getJSONObject("Data");
            JSONObject product = data.getJSONObject("product");
            String title = product.getString("title");
            String virtual_sell = product.getString("virtual_sell");
            tv_goods_name.setText(title);

            JSONArray goodspicture = data.getJSONArray("productImages");
            showGoodsPicture(goodspicture);

            pricejsonarray = data.getJSONArray("stores");
            Log.i("zy", "zy pricejsonarray = " + pricejsonarray.toString());

            comparepriceadapter.setData(pricejsonarray);
            comparepriceadapter.notifyDataSetChanged();
            // The header takes its price and store name from the first entry of stores. With an
            // empty array these header fields are not set at all.
            if (pricejsonarray.length() > 0) {
                JSONObject jo = pricejsonarray.getJSONObject(0);
                tv_goods_price.setText("\uffe5"
                        + ZteUtil.getUnitMoney(jo.getString("price")));
                tv_goods_salenum.setText("月销量 " + virtual_sell);
                tv_lowprice_from.setText("最低价来自："
                        + jo.getString("storeName"));
            }
            // The button appears only when there are more than three stores: four stores show it,
            // three do not.
            if (pricejsonarray.length() > 3) {
                btn_show_more.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static class EnlargeFragment extends Fragment {

        /**
         * The URL travels in the arguments Bundle, which the fragment manager restores when it
         * recreates the fragment.
         */
        public static EnlargeFragment newInstance(String imgUrl) {
            EnlargeFragment fragment = new EnlargeFragment();
            Bundle bundle = new Bundle();
            bundle.putString("url", imgUrl);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            ImageView img = new ImageView(getActivity());
            String imageUrl = getArguments().getString("url");
            MyApplication.getInstance().displayImage(imageUrl, img);
            return img;
        }

    }

    /**
     * Highlights the dot for the selected page. The other two callbacks are left empty.
     */
    private class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

        private ImageView[] mImageViews;

        public GuidePageChangeListener(ImageView[] imageViews) {
            mImageViews = imageViews;
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int arg0) {
            // Each pass resets dot i to normal unless it is the selected one, so afterwards only
            // index arg0 carries page_indicator_sel. For example, selecting 2 of 4 leaves dots 0,
            // 1 and 3 normal.
            for (int i = 0; i < mImageViews.length; i++) {
                mImageViews[arg0]
                        .setBackgroundResource(R.drawable.page_indicator_sel);
                if (arg0 != i) {
                    mImageViews[i]
                            .setBackgroundResource(R.drawable.page_indicator);
                }
            }
        }

    }

}
