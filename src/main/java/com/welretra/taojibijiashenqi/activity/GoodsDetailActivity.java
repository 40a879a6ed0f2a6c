/*
 * Shows one product's details, fetched by the "id" extra, and offers buying, liking, sharing,
 * calling, opening the shop page and driving navigation to the store. onAfterView starts the
 * product request and location updates together. The product reply reaches handler as what 100,
 * and handleGetProductInfo fills the views, keeps the product JSON in mJsonObject, then requests
 * the store coordinates. Most tap actions read mJsonObject, so they do nothing useful until that
 * reply has loaded. Navigation needs both the user's fix from onReceiveLocation and the store
 * LatLng; every handler message dismisses the loading dialog, and a failure or cancel clears all
 * pending tasks.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welretra.taojibijiashenqi.BaseLocationActivity;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.dialog.ChooseInfoDialog;
import com.welretra.taojibijiashenqi.http.HttpContents;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.onekeyshare.MySharePlatformView;
import com.welretra.taojibijiashenqi.onekeyshare.OnekeyShare;
import com.welretra.taojibijiashenqi.util.PublicAsyncTask;
import com.welretra.taojibijiashenqi.util.UILApplication;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.androidimageslider.BaseSliderView;
import com.welretra.taojibijiashenqi.widget.androidimageslider.DefaultSliderView;
import com.welretra.taojibijiashenqi.widget.androidimageslider.DescriptionAnimation;
import com.welretra.taojibijiashenqi.widget.androidimageslider.SliderLayout;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**商品详情**/
@EActivity(R.layout.activity_goods_detail)
public class GoodsDetailActivity extends BaseLocationActivity {
	/**
	 * Log tag for the location, coordinate and navigation messages below.
	 */
	private static final String TAG = "GoodsDetailActivity";
    /**
     * Injected application object; its onCheckLogin gates buying, the address, reviews, the shop
     * page and phone calls, and a false result ends the tap.
     */
    @App
    MyApplication application;

    /**
     * Image carousel, filled from the product's "Albums" array by initSliderValus.
     */
    @ViewById
    public SliderLayout sliderLayout;
    //商品标题
    @ViewById
    public TextView tv_header_title;
    //商店电话
    @ViewById
    public TextView tv_brand_tel;
    //平台电话
    @ViewById
    public TextView tv_platform_tel;
    //原价
    @ViewById
    public TextView tv_header_oldprice;
    //喜欢
    @ViewById
    public ImageView iv_praise;
    /**
     * Like count, set from "Superb" on load and from "curCount" after a successful like.
     */
    @ViewById
    public TextView tv_header_praisnum;
    //价格
    @ViewById
    public TextView tv_header_price;
    //分红
    @ViewById
    public TextView tv_header_rebate;
    //库存
    @ViewById
    public TextView tv_header_stock;
    //已售
    @ViewById
    public TextView tv_header_sold;
    //商铺地址
    @ViewById
    public TextView ll_address;
    //购物车
    @ViewById
    public LinearLayout ll_good_cart;
    //商品推荐
    @ViewById
    public LinearLayout ll_goods_related;
    //买手评价
    @ViewById
    public TextView ll_good_comment;
    //进店逛逛
    @ViewById
    public TextView ll_good_shop;
    //商品详情
    @ViewById
    public LinearLayout ll_related;
    @ViewById
    public LinearLayout ll_detail;
    /**
     * Opens the product "Url" page in WebActivity_ when tapped.
     */
    @ViewById
    public TextView ll_getmore;
    /**
     * Both buttons share one onClick case, and the pressed button's trimmed text is handed to
     * ChooseInfoDialog.
     */
    @ViewById
    public Button btn_buy;
    @ViewById
    public Button btn_cart;
    //商品二维码
    @ViewById
    public ImageView iv_code;

    /**
     * Like area; a tap sends a like request unless one is pending or one has already succeeded on
     * this screen.
     */
    @ViewById
    public RelativeLayout ll_goodpraise;
    //赠品
    @ViewById
    public LinearLayout ll_gift;
    //赠品明细
    @ViewById
    public TextView tv_gift;

    /**
     * The user's position, set on the first good fix and then kept; it is the start point for
     * navigation.
     */
    private BDLocation mLocation = null;
    /**
     * Store coordinates from runGetStorePosition; they stay null when that request fails or
     * returns non-positive values, which blocks navigation.
     */
    private LatLng mShopLatLng = null;

    /**
     * Each task field is non-null only while its request is pending; stopAllTask and the reply
     * handlers set it back to null.
     */
    private PublicAsyncTask mGetProductByIdTask = null;// 获取商品信息
    private PublicAsyncTask addPraiseTask = null;// 喜欢商品
    private PublicAsyncTask getStorePositionTask = null;// 获取店铺坐标
    /**
     * Product "Data" object from the reply; null until it loads, and the buy case adds a
     * "gift_tip" key to it.
     */
    private JSONObject mJsonObject = null;//商品对象
    private JSONArray mGoodsRelated = null;//商品相关
    /**
     * Store id, "0" until the product reply sets it from "StoreID"; used for the coordinates
     * request, the buy dialog and the shop page URL.
     */
    private String storeId = "0";
    /**
     * Replaced in onAfterView by the "id" extra before any request is built.
     */
    private String id = "1102357";
    /**
     * Set only after a like reply passes handleHttpResult; it lives in this instance only, so a
     * new screen starts at false.
     */
    private boolean TAG_ADDPRAISE = false;// 用来判断是否已经赞过当前商品
    /**
     * From "JgName"; used as the shop page title, in the share text and as the navigation
     * destination name.
     */
    private String shopName = "";//店铺名称
    /**
     * 界面控件初始化、设置监听
     */
    @Override
    @AfterViews
    protected void onAfterView() {
        // mContext is set before anything else because the listeners, dialogs and tasks below all
        // use it.
        mContext = this;
        //添加任务按钮监听
        btn_buy.setOnClickListener(this);
        btn_cart.setOnClickListener(this);
        ll_getmore.setOnClickListener(this);
        ll_goodpraise.setOnClickListener(this);
        ll_address.setOnClickListener(this);
        ll_good_comment.setOnClickListener(this);
        ll_good_shop.setOnClickListener(this);

        initSliderView(sliderLayout);

        setTopViewTitleBack("商品详情");
        tv_right_title.setText("分享");
        tv_right_title.setVisibility(View.VISIBLE);
        tv_right_title.setOnClickListener(this);

        // The launching Intent must carry extras with an "id" string, which becomes the product id
        // sent to the server.
        Bundle bundle = getIntent().getExtras();
        id = bundle.getString("id");
        // The product request and location updates run in parallel; neither waits for the other.
        runGetProductByIdTask(); // 获取商品信息
        onStartLocation(); //百度地图 - 获取用户本地当前地址 但不要求一定要获取成功 仅为辅助信息
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        onStopLocation(); //停止地图服务
    }
    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {

            case R.id.btn_buy:
            case R.id.btn_cart://加入购物车/立即购买
                // A failed login check ends the tap here.
                if(!application.onCheckLogin(mContext)){break;}
                try {
                    // Stock is compared as the exact string "0"; with no product loaded the tap
                    // ends silently, while stock "0" shows a toast.
                    if (mJsonObject == null||(mJsonObject.getString("Stock")).equals("0")) {
                        if(mJsonObject != null){
                            Toast.makeText(mContext, "亲，该商品已无库存!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    }
                    // The gift count passed to the dialog is always "0.0" from this screen.
                    String sendgiftcountstr = "0.0";
                    // The gift text is stored in mJsonObject as "gift_tip", so the dialog receives
                    // it inside the JSON string; each tap overwrites it. Gifts A and B give
                    // "赠品:A\n\t\t\t\t\tB".
                    String gift_tip = getGiftTip();
                    mJsonObject.put("gift_tip",gift_tip);
                    ChooseInfoDialog mDialog = new ChooseInfoDialog(mContext, handler,((TextView) v).getText().toString().trim(), storeId, mJsonObject.toString(),sendgiftcountstr,false,false);
                    Window window = mDialog.getWindow();
                    // The dialog sits at the bottom of the screen and uses the ChooseInfoDialog
                    // animation style.
                    window.setGravity(Gravity.BOTTOM);
                    window.setWindowAnimations(R.style.ChooseInfoDialog); //添加动画
                    mDialog.show();
                    // After show, the dialog window is widened to the full display width.
                    WindowManager windowManager = getWindowManager();
                    Display display = windowManager.getDefaultDisplay();
                    WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
                    lp.width = display.getWidth(); //设置宽度
                    mDialog.getWindow().setAttributes(lp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.ll_address:
                // Before the details load (mJsonObject is null), the tap does nothing.
                if(!application.onCheckLogin(mContext) || mJsonObject == null){break;}
                navigation(); //导航至门店
                break;
            case R.id.ll_goodpraise://喜欢
                // After one successful like, further taps only show this toast.
                if (TAG_ADDPRAISE) {
                    showToast("您已为该商品成功点过赞!");
                    break;
                }
                // While a like request is pending, extra taps do nothing; handleAddPraiseTask or
                // stopAllTask clears the field.
                if (addPraiseTask == null) {
                    if (!LoadingDialog.isShowing()) {
                        // The dialog gets handler, so cancelling it reaches handler as
                        // LoadingDialog.MSG_CANCEL and stops all tasks.
                        LoadingDialog.showProgressDialog(mContext, handler);
                    }
                    RequestParams params = new RequestParams();
                    params.put("id", id);
                    // The reply comes back to handler as what 113.
                    addPraiseTask = new PublicAsyncTask(mContext, handler, "/ProductServer/ProductHandle/Zan", 113, params);
                    addPraiseTask.execute();
                }
                break;
            case R.id.ll_getmore://分红明细
                // Before the product loads, mJsonObject is null; the exception is caught, so
                // nothing opens.
                try{
                    intent = new Intent();
                    intent.setClass(mContext, WebActivity_.class);
                    intent.putExtra("url", mJsonObject.getString("Url"));
                    intent.putExtra("title", mJsonObject.getString("ProductName"));
                    startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case R.id.ll_good_comment: //买手评价
                // Passes the product Id and the whole product JSON to ActExperience.
                if(!application.onCheckLogin(mContext) || mJsonObject == null){break;}
                try{
                    Intent intentExperience = new Intent(mContext, ActExperience.class);
                    intentExperience.putExtra("int", mJsonObject.getString("Id"));
                    intentExperience.putExtra("string", mJsonObject.toString());
                    startActivity(intentExperience);
                }catch (JSONException e) {
                    showToast("ID解析错误！");
                }
                break;
            case R.id.ll_good_shop: //进店逛逛
                if(!application.onCheckLogin(mContext)){break;}
                try{
                    intent = new Intent();
                    intent.setClass(mContext, WebActivity_.class);
                    intent.putExtra("title", shopName);
                    // The shop page URL is built from storeId; storeId "25" gives
                    // HttpContents.URL_SHOP + "/ydsaleclub/ztewd/25.html".
                    intent.putExtra("url", HttpContents.URL_SHOP+"/ydsaleclub/ztewd/"+storeId+".html");
                    startActivity(intent);
                } catch (Exception e){
                    e.printStackTrace();
                }
                break;
            // Both phone views get their listener and the bare number in their tag only in
            // handleGetProductInfo, so these cases run only after the product loads.
            case R.id.tv_brand_tel://拨打电话
                if(!application.onCheckLogin(mContext)){break;}
                ZteUtil.call(mContext,v.getTag().toString());
                break;
            case R.id.tv_platform_tel:
                if(!application.onCheckLogin(mContext)){break;}
                ZteUtil.call(mContext,v.getTag().toString());
                break;
            case R.id.tv_right_title: //分享
                onShareGoods();
                break;
            // Related cells carry the product Id as their tag; a tap opens another instance of
            // this screen for that product.
            case R.id.rv_good_related_left: //商品推荐
            case R.id.rv_good_related_right:
                intent = new Intent(mContext, GoodsDetailActivity_.class);
                intent.putExtra("id", v.getTag().toString());
                startActivity(intent);
                break;
        }
    }


    //地图导航
    private void navigation(){
        try{
            // getString returns a JSON null as the text "null", hence the extra check next to the
            // empty check.
            String StoreID = mJsonObject.getString("StoreID");
            if (TextUtils.isEmpty(StoreID) || StoreID.equalsIgnoreCase("null")) {
                showToast("StoreID 错误，启动导航失败！");
            } else {
                onStartNavi();
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取商品信息
     */
    private void runGetProductByIdTask() {
        // Shown without handler, unlike the like request, and dismissed when handler receives the
        // reply.
        LoadingDialog.showProgressDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("id", id);
        // The reply reaches handler as what 100.
        mGetProductByIdTask = new PublicAsyncTask(mContext, handler, "/ProductServer/Product/GetProductById", 100, params);
        mGetProductByIdTask.execute();
    }

    /**
     * 轮播图
     */
    private void initSliderView(View view) {
        if(sliderLayout != null){
            sliderLayout.setPresetTransformer(SliderLayout.Transformer.Default);
            sliderLayout.setPresetIndicator(SliderLayout.PresetIndicators.Center_Bottom);//指示器位置 底部居中
            sliderLayout.setCustomAnimation(new DescriptionAnimation());
            // Auto cycling is off, so slides move only when the user swipes.
            sliderLayout.stopAutoCycle();   //手动滚动 不需要间歇轮播
        }
    }


    /**轮播图赋值**/
    private void initSliderValus(JSONArray jsonArray){
        // Existing slides are removed first so a reload does not append duplicates.
        sliderLayout.removeAllSliders();
        try{
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                // Each entry needs "original_path" and "remark"; a missing key ends the loop but
                // keeps the slides already added.
                JSONObject json = (JSONObject) jsonArray.get(i);
                DefaultSliderView defaultSliderView = new DefaultSliderView(mContext);
                String imgUrl = json.getString("original_path");
                String name = json.getString("remark");
                Log.e("sliderLayout","imgUrl："+imgUrl);
                Log.e("sliderLayout","name："+name);
                defaultSliderView.description(name).image(imgUrl).setScaleType(BaseSliderView.ScaleType.CenterCrop)
                        .setOnSliderClickListener(new BaseSliderView.OnSliderClickListener() {
                            @Override
                            public void onSliderClick(BaseSliderView slider) {
                                // mJsonObject is read when the slide is tapped, not when it is
                                // built.
                                try{
                                    Intent intent = new Intent();
                                    intent.setClass(mContext, WebActivity_.class);
                                    intent.putExtra("url", mJsonObject.getString("Url"));
                                    intent.putExtra("title", mJsonObject.getString("ProductName"));
                                    startActivity(intent);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                sliderLayout.addSlider(defaultSliderView);
            }
        }catch (JSONException e) {
            Log.e("GoodsDetailActivity", e.toString());
        }
    }

    /**
     * 设置商品信息
     *
     * @param result
     * @throws JSONException
     */
    private void handleGetProductInfo(String result) throws JSONException {
        // The field is cleared first so the request counts as finished even when the result is
        // rejected.
        mGetProductByIdTask = null;
        // On a rejected result the views keep their content and mJsonObject is not replaced.
        if (!handleHttpResult(result, true, true)){ return ;}
        // Every key read below must exist; a JSONException stops the method, handler prints it,
        // and later views and the coordinates request are left undone.
        mJsonObject = new JSONObject(result).getJSONObject("Data");
        // storeId is set here, before runGetStorePosition uses it at the end.
        storeId = mJsonObject.getString("StoreID");
        shopName = mJsonObject.getString("JgName");

        JSONArray jsonArray = mJsonObject.getJSONArray("Albums");
        initSliderValus(jsonArray);

        tv_header_title.setText(mJsonObject.getString("ProductName")); //标题
        String businessPhone =  mJsonObject.getString("JgPhone");
        tv_brand_tel.setText("店小二客服电话: " + businessPhone  + " (点击拨打)"); //客服电话
        tv_brand_tel.setTag(businessPhone);
        tv_brand_tel.setOnClickListener(this);

        // The hotline number is fixed in code, not read from the reply.
        String platformPhone="4001234567";
        tv_platform_tel.setText("客服热线: " + platformPhone  + " (点击拨打)");
        tv_platform_tel.setTag(platformPhone);
        tv_platform_tel.setOnClickListener(this);

        // The strike starts at index 4, just after the four-character prefix "原价:￥", so only the
        // price is struck: "5.00" gives "原价:￥5.00" with the span from 4 to 8.
        SpannableString ss = new SpannableString("原价:￥"+mJsonObject.getString("MarketPrice"));
        ss.setSpan(new StrikethroughSpan(), 4, ss.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_header_oldprice.setText(ss); //原价

        // A "Superb" of exactly "0" shows img_praise; any other value shows ic_wish_praise, the
        // drawable also set after a successful like.
        if (mJsonObject.getString("Superb").equals("0")) {
            iv_praise.setBackgroundResource(R.drawable.img_praise);//喜欢
        } else {
            iv_praise.setBackgroundResource(R.drawable.ic_wish_praise);//喜欢
        }
        tv_header_praisnum.setText("喜欢" + mJsonObject.getString("Superb")); //喜欢数

        tv_header_price.setText("￥"+mJsonObject.getString("SellPrice")); //售价
        tv_header_rebate.setText("分红"+mJsonObject.getString("Rebates")); //佣金
        tv_header_stock.setText("库存:"+mJsonObject.getString("Stock")); //库存数
        tv_header_sold.setText("已售:"+mJsonObject.getString("Sales") ); //销售数

        // "Gifts" must exist; an empty array hides the gift row, otherwise names are joined one
        // per line as in getGiftTip.
        JSONArray giftJsonArray = mJsonObject.getJSONArray("Gifts");
        if (giftJsonArray.length()>0) {
            ll_gift.setVisibility(View.VISIBLE);
            StringBuilder giftString = new StringBuilder();
            giftString.append("赠品:");
            for (int i = 0;i<giftJsonArray.length();i++) {
                giftString.append(giftJsonArray.getJSONObject(i).get("ProductName"));
                if (i!=giftJsonArray.length()-1) {
                    giftString.append("\n\t\t\t\t\t");
                }
            }
            tv_gift.setText(giftString.toString());
        }else{
            ll_gift.setVisibility(View.GONE);
        }


        // The QR code encodes PreviewUrl, the same URL that onShareGoods shares.
        iv_code.setImageBitmap(ZteUtil.Create2DCode(mContext,mJsonObject.getString("PreviewUrl"))); //设置二维码
        handleGoodsRelated(mJsonObject);//商品推荐
        // The coordinates are requested only here, once storeId is known.
        runGetStorePosition();// 获取店铺坐标 以便于百度地图导航--自身坐标->门店坐标
    }



    /**设置商品推荐信息**/
    private void handleGoodsRelated(JSONObject jsonObject) throws JSONException {

        // getJSONArray throws when "Relateds" is missing; an empty array hides the section.
        mGoodsRelated = jsonObject.getJSONArray("Relateds");
        if (mGoodsRelated == null || mGoodsRelated.length() <= 0) {
            ll_goods_related.setVisibility(View.GONE);
            return;
        }

        int goodsRelatedLen = mGoodsRelated.length(); //推荐商品的数量
        DisplayImageOptions options = UILApplication.setOptions(0);
        ImageLoader imageLoader = ImageLoader.getInstance();
        Log.i("", "==========goodsRelatedLen: " + goodsRelatedLen);
        // Two products per row, rounded up: 5 products give 3 rows, the last holding index 4 on
        // the left only.
        int rowCount;
        if (goodsRelatedLen % 2 == 0)
            rowCount = goodsRelatedLen / 2;
        else
            rowCount = goodsRelatedLen / 2 + 1;//行数
        Log.i("", "==========len: " + rowCount);
        for (int row = 0; row < rowCount; row++) {//显示行数
            // Each row is inflated fresh and appended to ll_goods_related.
            View view_good_related = LayoutInflater.from(mContext).inflate(R.layout.view_gooddetail_related, null);
            RelativeLayout rv_good_related_left = (RelativeLayout) view_good_related.findViewById(R.id.rv_good_related_left);
            ImageView iv_good_related_left = (ImageView) rv_good_related_left.findViewById(R.id.iv_good_related_left);
            TextView tv_good_related_left = (TextView) rv_good_related_left.findViewById(R.id.tv_good_related_left);
            RelativeLayout rv_good_related_right = (RelativeLayout) view_good_related.findViewById(R.id.rv_good_related_right);
            ImageView iv_good_related_right = (ImageView) rv_good_related_right.findViewById(R.id.iv_good_related_right);
            TextView tv_good_related_right = (TextView) rv_good_related_right.findViewById(R.id.tv_good_related_right);

            // Index row*2 always exists, since rowCount rounds up and never exceeds half the
            // length plus one.
            JSONObject joLeft = mGoodsRelated.getJSONObject(row * 2);
            if (joLeft != null) {
                String leftUrl = joLeft.getString("ImageUrl");
                imageLoader.displayImage(leftUrl, iv_good_related_left, options);
                String leftPrice = joLeft.getString("SellPrice");
                tv_good_related_left.setText("￥" +leftPrice);
                String leftId = joLeft.getString("Id");
                rv_good_related_left.setTag(leftId);
                rv_good_related_left.setVisibility(View.VISIBLE);
                rv_good_related_left.setOnClickListener(this);
            }
            // The right cell is filled only when its index exists; otherwise it stays as inflated
            // and gets no listener, so taps on it do nothing.
            if (row * 2 + 1 < goodsRelatedLen) {
                JSONObject joRight = mGoodsRelated.getJSONObject(row * 2 + 1);
                if (joRight != null) {
                    String rightUrl = joRight.getString("ImageUrl");
                    imageLoader.displayImage(rightUrl, iv_good_related_right, options);
                    String rightPrice = joRight.getString("SellPrice");
                    tv_good_related_right.setText("￥" +rightPrice);
                    String rightId = joRight.getString("Id");
                    rv_good_related_right.setTag(rightId);
                    rv_good_related_right.setVisibility(View.VISIBLE);
                    rv_good_related_right.setOnClickListener(this);
                }
            }
            ll_goods_related.addView(view_good_related);
        }
    }


    /**
     * Builds the same gift text as handleGetProductInfo and returns "" when "Gifts" is empty; it
     * throws if "Gifts" is missing.
     */
    private String getGiftTip() throws JSONException{
        JSONArray giftJsonArray =  mJsonObject.getJSONArray("Gifts");
        StringBuilder giftString = new StringBuilder();
        if(giftJsonArray.length() > 0) {
            giftString.append("赠品:");
            for (int i = 0; i < giftJsonArray.length(); i++) {
                giftString.append(giftJsonArray.getJSONObject(i).get("ProductName"));
                if (i != giftJsonArray.length() - 1) {
                    giftString.append("\n\t\t\t\t\t");
                }
            }
        }
        return giftString.toString();
    }
    /**
     * 赞过该商品 改变爱心状态
     * @param result
     * @throws JSONException
     */
    private void handleAddPraiseTask(String result) throws JSONException {
        // Cleared first so a rejected reply still lets the user tap like again.
        addPraiseTask = null;
        if (!handleHttpResult(result, true, true)) return;
        JSONObject jsonObject = new JSONObject(result);
        // The flag and heart change only after handleHttpResult accepts; "curCount" of "12" shows
        // "喜欢12".
        TAG_ADDPRAISE = true;
        Toast.makeText(mContext, jsonObject.getString("Message"), Toast.LENGTH_SHORT).show();
        jsonObject = jsonObject.getJSONObject("Data");
        tv_header_praisnum.setText("喜欢" + jsonObject.getString("curCount"));
        iv_praise.setBackgroundResource(R.drawable.ic_wish_praise);
    }

    /**
     * Clears the field and passes the reply through handleHttpResult; nothing else is read from
     * it.
     */
    private void handleGetStorePositionTask(String result) throws JSONException {
        getStorePositionTask = null;
        if (!handleHttpResult(result, true, true)) return;
    }

    /**
     * 分享商品
     *
     */
    private void onShareGoods() {
        // Before the product loads, mJsonObject is null; the exception is caught and no share
        // dialog appears.
        try {
            String productName = mJsonObject.getString("ProductName");
            String productImage = mJsonObject.getString("Image_300_300");
            String url = mJsonObject.getString("PreviewUrl");
            // The price is formatted by ZteUtil.getUnitMoney before going into share_goods_content
            // with the shop and product names.
            String productPrice =ZteUtil.getUnitMoney(mJsonObject.getString("SellPrice"));

            // Taps on share platform items are ignored by this listener.
            MySharePlatformView.ShareDialogOnClickListener shareDialogOnClickListener = new MySharePlatformView.ShareDialogOnClickListener() {
                @Override
                public void onClick(int itembtn) {
                }
            };

            OnekeyShare oks = setShareParam(getString(R.string.share_title), getString(R.string.share_goods_content, shopName, productName, productPrice),
                    productImage, url, shareDialogOnClickListener, true, "", "", "", "", "");
            oks.setTvShareTitle("分享到");
            setShareFrameBtnVisibility(oks, false, false, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels each pending task and nulls its field so the onClick guards let new requests start;
     * handler calls it on failure or cancel.
     */
    protected void stopAllTask() {
        if (mGetProductByIdTask != null) {
            mGetProductByIdTask.cancel();
            mGetProductByIdTask = null;
        }
        if (addPraiseTask != null) {
            addPraiseTask.cancel();
            addPraiseTask = null;
        }
        if (getStorePositionTask != null) {
            getStorePositionTask.cancel();
            getStorePositionTask = null;
        }
    }

    /**
     * 获取店铺坐标
     */
    private void runGetStorePosition(){
        // The reply is handled by the callback below rather than by handler.
        RequestParams params = new RequestParams();
        params.put("storeId", storeId);
        HttpHelper.loadHttpData("/StoreServer/Store/GetStorePosition", params, new BaseResponseHandler() {
            @Override
            public void onSuccess(int code, String responseString) {
                Log.i(TAG, "onSuccess："+ "  " + responseString);
                Log.i(TAG, "onSuccess code："+ "  " + code);
                if (HttpHelper.isSuccess(mContext, responseString, true)) {
                    try {
                        // getString also returns a nested object as its JSON text, so "Data" is
                        // parsed again whether it came as an object or a string.
                        String jsonData = new JSONObject(responseString).getString("Data");
                        JSONObject data = new JSONObject(jsonData);
                        double longitude = data.getDouble("Lng");//经度
                        double latitude = data.getDouble("Lat");//纬度
                        // Both values must be positive; otherwise mShopLatLng stays null and
                        // onStartNavi stops with navi_shop_fail.
                        if (longitude > 0 && latitude > 0) {
                            // LatLng takes latitude first, the reverse of the Lng-then-Lat reading
                            // above.
                            mShopLatLng = new LatLng(latitude, longitude); //百度里纬度在前
                        } else {
                            Log.e(TAG,"服务器返回店铺坐标地址错误:"+ responseString);
                        }
                    } catch (JSONException e) {
                       e.printStackTrace();
                    }
                }
            }
            @Override
            public void onFailure(int code, String responseString) {
                super.onFailure(code, responseString);
                HttpHelper.httpFailure(mContext, code, responseString);
            }
            @Override
            public void onFinish() {
                super.onFinish();
                // Runs on success and failure alike, so any loading dialog left up is closed.
                LoadingDialog.dismissProgressDialog();
            }
        });
    }



    @Override
    public void onReceiveLocation(BDLocation location) {
        // A failed fix gives no start point.
        if (isFix(location)) {
            Log.i(TAG, "本地定位成功!" + location.getAddrStr());
            // The first good fix is kept and updates stop, so the start point is where the user
            // was at that moment.
            mLocation = location; //获取本地定位  成功即停止服务
            onStopLocation();
        } else {
            Log.e(TAG, "本地定位失败!");
            showToast(R.string.location_null);
        }
    }


    @Override
    protected void onStop() { //页面不可见时 停止定位服务
        super.onStop();
        // Location updates also stop whenever the screen is hidden.
        onStopLocation();
    }

    /**启动导航**/
    private void onStartNavi() {

        /* 设置起点 */
        if (mLocation == null) {
            // Both ends are checked before any intent is built, each with its own toast.
            showToast(R.string.navi_local_fail);
            return;
        }
        /* 设置终点 */
        if (mShopLatLng == null) {
            showToast(R.string.navi_shop_fail);
            return;
        }
        /* 百度导航功能 start  */
        try {
            StringBuffer baiduApp = new StringBuffer();
            baiduApp.append("bdapp://map/direction?origin=latlng:")
                    .append(mLocation.getLatitude()).append(",")
                    .append(mLocation.getLongitude()).append("|name:").append(mLocation.getAddrStr())
                    .append("&destination=latlng:")
                    .append(mShopLatLng.latitude).append(",").append(mShopLatLng.longitude).append("|name:")
                    .append(shopName)
                    .append("&mode=driving&src=baidu|baidu");
            Uri baiduAppUri = Uri.parse(baiduApp.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, baiduAppUri);
            // If no app handles this URI, startActivity throws and the catch falls back to the
            // route planner.
            startActivity(intent);
        } catch (Exception e) {
            // 跳转失败 优先选择网页导航
            if (ZteUtil.hasBrowser(mContext)) {
                LatLng startLatLng = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());
                RouteParaOption para = new RouteParaOption().startPoint(startLatLng).endPoint(mShopLatLng)
                        .startName(mLocation.getAddrStr()).endName(shopName);
                // A false result means no route page opened, so the user gets a retry toast.
                boolean isNavi = BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, getApplicationContext());
                if (!isNavi)
                    showToast("启动导航失败，请稍后重试！");
            } else {
                // 没有浏览器 不做跳转
                showToast("启动导航失败，请下载百度地图应用或者安装浏览器后重试！");
            }
        }
    }



    /**
     * Every message first dismisses the loading dialog, then routes by what: 100 product, 113
     * like, 114 store position; other values only reach the finally check.
     */
    Handler handler = new Handler() {
        @SuppressLint("NewApi")
        @Override
        public void handleMessage(Message msg) {
            LoadingDialog.dismissProgressDialog();
            try {
                System.out.println("Handler.........msg.what="+ msg.what);
                switch (msg.what) {
                    case 100:
                        // Exceptions from these handlers are caught below and printed, so one bad
                        // reply cannot escape the handler.
                        handleGetProductInfo(msg.obj.toString());// 获取商品信息
                        break;
                    case 113:
                        handleAddPraiseTask(msg.obj.toString());
                        break;
                    case 114:
                        handleGetStorePositionTask(msg.obj.toString());
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // A failure (what 0) or a cancelled loading dialog ends every outstanding task, and
                // the null checks in onClick let a new request start. A reply clears only its own
                // task, so the others still in flight go on.
                if (msg.what == 0 || msg.what == LoadingDialog.MSG_CANCEL) {
                    stopAllTask();
                }
            }
        }
    };
}
