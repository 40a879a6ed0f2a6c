/*
 * Lets the shopper pick a product variant across up to three dimensions (unit, color, package) and
 * a quantity. It then either opens the order-confirmation screen or posts an add-to-cart request.
 * The constructor parses the product JSON into distinct option lists, binds the views, then fills
 * them. Each grid tap updates that row's choice and looks up the matching SKU, whose price, stock
 * and image are shown and whose JSON is kept in a shared field. The confirm button validates the
 * selection, stock and quantity before branching, and cart results come back through the handler
 * as message 101.
 */
package com.welretra.taojibijiashenqi.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.ConfirmOrderActivity_;
import com.welretra.taojibijiashenqi.activity.shoppingcart.ShoppingCartFragment;
import com.welretra.taojibijiashenqi.util.PublicAsyncTask;
import com.welretra.taojibijiashenqi.util.UILApplication;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择属性的dialog
 */
@SuppressLint({"InflateParams", "HandlerLeak"})
public class ChooseInfoDialog extends Dialog implements View.OnClickListener {
    private View mDialogView;
    private Context context;
    private TextView tv_buyorcart, tv_price, tv_storecount, tv_description;
    private ImageView bt_close;
    private TextView tv_choose1, tv_choose2, tv_choose3;
    private GridView gv_goodinfo1, gv_goodinfo2, gv_goodinfo3;
    private ImageButton ib_minus, ib_add;
    // Product JSON after initData, with its Rebates replaced by the constructor's rebate string;
    // every price, stock and purchase step reads it.
    private JSONObject jsonTotolObject;
    // The product's Skus array; its length decides whether a SKU must be matched before
    // confirming.
    private JSONArray jsonSkusArray;
    // SKU matched by the last SearchInSkus, or null when none matched or no search ran; buy and
    // cart requests take the SKU id and titles from it.
    private JSONObject jsonSkuObject;
    private EditText et_num;
    private String productid;
    private String mStoreid;
    private MyGridAdapter myUnitAdapter, myColorAdapter, myPackageAdapter;
    // Distinct option titles in first-seen SKU order; each list backs one grid adapter.
    private List<String> unitList = new ArrayList<String>();
    private List<String> colorList = new ArrayList<String>();
    private List<String> packageList = new ArrayList<String>();
    private LinearLayout ll_vc1, ll_vc2, ll_vc3;
    private TextView title1, title2, title3;
    // Index 0 is unit, 1 is color, 2 is package. An entry holds the base title of a dimension that
    // some SKU uses and stays null for unused ones, which then count as chosen and get no adapter.
    private String[] titleStrings = new String[3];
    private ImageView iv_goodinfo;
    private Button btn_ok;
    // When true, initView locks the quantity controls.
    private Boolean isHotSlae = false;
    // Passed unchanged to the confirm-order screen and to the contract dialog.
    private boolean isNeedVerifyCode = false;
    // Started tasks are kept so stopAllTask can cancel them.
    private PublicAsyncTask addToShopCartAsyncTask = null;
    private PublicAsyncTask addProductsTask = null;
    private PublicAsyncTask activityCheckTask = null;

    public Boolean isAddSucc = false;
    // Last quantity parsed from et_num; starts at 1.
    private int oldnum = 1;
    // 当前选择的库存
    private int mChooseSkuNum = 0;

    // True when the title is the buy-now text, so confirmed choices go to the order screen instead
    // of the cart.
    private boolean TAG_BUY_OR_CART;

    // Public and initially empty; buySimpleGood forwards ACTIVITY_ID and ORDERSTYLE_ID as intent
    // extras.
    public String ACTIVITY_ID = "";
    public String ORDERSTYLE_ID = "";
    public String ACTIVITY_TYPE = "";

    // The title both labels the dialog and picks the mode. initData must run before initView,
    // which reads virtual_type from the parsed JSON, and initValue runs last because it fills the
    // bound views from the parsed lists.
    public ChooseInfoDialog(Context context, Handler goodsDetailHandler,
                            String title, String storeid, String json, String rebate,
                            Boolean isHotSlae, Boolean addGoods) {
        super(context, R.style.Dialog_common);
        mDialogView = LayoutInflater.from(context).inflate(
                R.layout.dialog_choose, null);
        setContentView(mDialogView);
        this.context = context;
        this.isHotSlae = isHotSlae;
        mStoreid = storeid;

        tv_buyorcart = (TextView) findViewById(R.id.tv_buyorcart);
        tv_buyorcart.setText(title);
        if (title.equals("立即购买")) {
            TAG_BUY_OR_CART = true;
        } else {
            TAG_BUY_OR_CART = false;
        }
        initData(json, rebate);
        initView();
        initValue();
    }

    // Receives the results of the tasks started here. Every message first dismisses the loading
    // dialog. msg.obj, when present, must be JSON text; otherwise the JSONException skips the
    // switch.
    Handler handler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            LoadingDialog.dismissProgressDialog();
            JSONObject jsonObject = null;
            try {
                if (msg.obj != null)
                    jsonObject = new JSONObject(msg.obj.toString());
                switch (msg.what) {
                    // Code 0 is treated as a network timeout: a toast, then every running task is
                    // cancelled.
                    case 0:
                        Toast.makeText(
                                context,
                                context.getString(R.string.common_network_timeout),
                                Toast.LENGTH_SHORT).show();
                        stopAllTask();
                        break;
                    case LoadingDialog.MSG_CANCEL:
                        stopAllTask();
                        break;
                    // 101 is the code handed to the add-to-cart task. The server's Message is
                    // toasted, and a ResultCode of "1000" flags the cart screen to reload; a
                    // missing field falls into the empty catch.
                    case 101:
                        // Clearing the field first means a later stopAllTask skips the finished
                        // task.
                        addToShopCartAsyncTask = null;
                        try {
                            Toast.makeText(context,
                                    jsonObject.getString("Message"),
                                    Toast.LENGTH_SHORT).show();
                            if (jsonObject.getString("ResultCode").equals("1000")) {
                                ShoppingCartFragment.needRefresh = true;
                            }
                        } catch (Exception e) {
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    // Cancels and clears each task that is still referenced, so a second call finds nothing left
    // to cancel.
    protected void stopAllTask() {
        if (addToShopCartAsyncTask != null) {
            addToShopCartAsyncTask.cancel();
            addToShopCartAsyncTask = null;
        }
        if (addProductsTask != null) {
            addProductsTask.cancel();
            addProductsTask = null;
        }
        if (activityCheckTask != null) {
            activityCheckTask.cancel();
            activityCheckTask = null;
        }

    }

    // virtual_type "1" marks a contract product, which goes through ContractVerifyDialog instead
    // of straight to the order screen. Any exception, such as a missing key, is only printed, and
    // nothing opens.
    protected void sendtoBuy(int num) {
        try {
            if (jsonTotolObject.getString("virtual_type").equals("1")) {
                buyContractGood(num);
            } else {
                buySimpleGood(num);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds the order list for the confirm screen: one main entry plus one per gift. With a
    // matched SKU, the entry carries its id, titles and price. Without one, it carries skuid "0",
    // zero ids, empty titles and the product SellPrice. A missing Gifts array throws out to
    // sendtoBuy, so the screen is not started.
    private void buySimpleGood(int num) throws JSONException {
        Intent buyIntent = new Intent();
        buyIntent.setClass(context, ConfirmOrderActivity_.class);
        JSONArray jsonToBuy = new JSONArray();
        JSONObject mainProduct = new JSONObject();

        mainProduct.put("img_url", jsonTotolObject.getString("Image_300_300"));
        mainProduct.put("type", "1");
        mainProduct.put("title", jsonTotolObject.getString("ProductName"));

        String price;
        if (jsonSkuObject != null) {
            price = ZteUtil.getUnitMoney(jsonSkuObject.getString("Price"));
            mainProduct.put("skuid", jsonSkuObject.get("Id"));
            mainProduct.put("unit_basetitle", jsonSkuObject.get("Unit_Basetitle"));
            mainProduct.put("color_basetitle", jsonSkuObject.get("Color_Basetitle"));
            mainProduct.put("color_id", jsonSkuObject.get("Color_Id"));
            mainProduct.put("unit_id", jsonSkuObject.get("Unit_Id"));
            mainProduct.put("package_id", jsonSkuObject.get("Package_Id"));
            mainProduct.put("package_basetitle", jsonSkuObject.get("Package_Basetitle"));

            mainProduct.put("color_title", jsonSkuObject.get("Color_Title"));
            mainProduct.put("unit_title", jsonSkuObject.get("Unit_Title"));
            mainProduct.put("package_title", jsonSkuObject.get("Package_Title"));

            mainProduct.put("currentPrice", price);
        } else {
            price = ZteUtil.getUnitMoney(jsonTotolObject.getString("SellPrice"));
            mainProduct.put("skuid", "0");
            mainProduct.put("color_title", "");
            mainProduct.put("unit_title", "");
            mainProduct.put("package_title", "");

            mainProduct.put("unit_basetitle", "");
            mainProduct.put("color_basetitle", "");
            mainProduct.put("color_id", "0");
            mainProduct.put("unit_id", "0");
            mainProduct.put("package_id", "0");
            mainProduct.put("package_basetitle", "");

            mainProduct.put("currentPrice", price);
        }
        // parentid "0" marks the main product; gift entries carry this product id as their parent.
        mainProduct.put("goodsid", productid);
        mainProduct.put("parentid", "0");
        mainProduct.put("storeid", mStoreid);

        mainProduct.put("goodsnum", num);

        jsonToBuy.put(mainProduct);
        if (jsonTotolObject.getJSONArray("Gifts").length() != 0) {
            putGiftProduct(jsonToBuy, num);
        }
        buyIntent.putExtra("data", jsonToBuy.toString());
        buyIntent.putExtra("isNeedVerifyCode", isNeedVerifyCode);
        buyIntent.putExtra("isBuy", true);
        buyIntent.putExtra("ACTIVITY_ID", ACTIVITY_ID);
        buyIntent.putExtra("ORDERSTYLE_ID", ORDERSTYLE_ID);

        // This dialog is dismissed only after the order screen has been asked to start.
        context.startActivity(buyIntent);
        dismiss();
    }

    /**
     * 直接购买合同商品（不加入购物车）
     *
     * @param num
     */
    private void buyContractGood(int num) {
        // Hands the full product JSON and the possibly null matched SKU to ContractVerifyDialog,
        // which takes over the purchase; unlike the simple path, this dialog stays open.
        System.out.println("buyContractGood =" + jsonTotolObject);
        System.out.println("buyContractGood jsonSkuObject=" + jsonSkuObject);
        ContractVerifyDialog mAggrementDialog = new ContractVerifyDialog(
                context, R.style.WeidianAlertDialogTheme, jsonTotolObject,
                jsonSkuObject, num, mStoreid, isNeedVerifyCode);
        // The contract dialog sits at the bottom with the ChooseInfoDialog animation and, once
        // shown, is widened to the display width. The cast needs an Activity context; otherwise
        // the ClassCastException ends in sendtoBuy's catch after the dialog is already shown.
        Window window = mAggrementDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.ChooseInfoDialog);
        mAggrementDialog.show();

        // 设置宽度为屏幕的宽度
        WindowManager windowManager = ((Activity) context).getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = mAggrementDialog.getWindow().getAttributes();
        lp.width = display.getWidth(); // 设置宽度
        mAggrementDialog.getWindow().setAttributes(lp);
        System.out.println("buyContractGood end ");
    }

    /**
     * 把赠品加入一起购买的商品列表
     *
     * @param jsonToBuy
     * @param num
     */
    private void putGiftProduct(JSONArray jsonToBuy, int num) {
        // Each gift becomes a type "2" entry whose parentid is the main product id and whose
        // goodsnum equals the main quantity, so buying 3 items adds each gift with goodsnum 3.
        // Gift SKU ids are empty strings, unlike the main product's "0". A JSONException stops the
        // loop but keeps the gifts already added.
        try {
            JSONArray giftsArray = jsonTotolObject.getJSONArray("Gifts");
            for (int i = 0; i < giftsArray.length(); i++) {
                JSONObject gift = new JSONObject();
                gift.put("img_url", giftsArray.getJSONObject(i).getString("ImageUrl"));
                gift.put("type", "2");
                gift.put("title", giftsArray.getJSONObject(i).getString("ProductName"));
                gift.put("skuid", "0");
                gift.put("color_title", "");
                gift.put("unit_title", "");
                gift.put("package_title", "");
                gift.put("color_basetitle", "");
                gift.put("unit_basetitle", "");
                gift.put("package_basetitle", "");
                gift.put("color_id", "");
                gift.put("unit_id", "");
                gift.put("package_id", "");
                gift.put("currentPrice", giftsArray.getJSONObject(i).get("SellPrice"));
                gift.put("goodsid", giftsArray.getJSONObject(i).get("Id"));
                gift.put("parentid", productid);
                gift.put("storeid", mStoreid);
                gift.put("goodsnum", num);
                jsonToBuy.put(gift);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化数据
     */
    private void initData(String json, String rebate) {
        // The JSON's own Rebates value is replaced by the rebate argument, so every later price
        // subtracts that string, which must parse as a double.
        try {
            jsonTotolObject = new JSONObject(json);
            jsonTotolObject.remove("Rebates");
            jsonTotolObject.put("Rebates", rebate);
            jsonSkusArray = jsonTotolObject.getJSONArray("Skus");
            productid = jsonTotolObject.getString("Id");
            // A dimension counts for a SKU only when its id parses to an integer above 0. The base
            // title kept is the one from the last such SKU, and each option title is added once,
            // in first-seen order; colors red, blue, red give colorList [red, blue]. A non-numeric
            // id throws NumberFormatException, which this JSONException catch does not handle.
            for (int i = 0; i < jsonSkusArray.length(); i++) {
                JSONObject jsonObject = jsonSkusArray.getJSONObject(i);
                // 单位
                if (Integer.parseInt(jsonObject.getString("Unit_Id")) > 0) {
                    titleStrings[0] = jsonObject.getString("Unit_Basetitle");
                    String temp = jsonObject.getString("Unit_Title");
                    if (!unitList.contains(temp)) {
                        unitList.add(temp);
                    }
                }
                // 颜色
                if (Integer.parseInt(jsonObject.getString("Color_Id")) > 0) {
                    titleStrings[1] = jsonObject.getString("Color_Basetitle");
                    String temp = jsonObject.getString("Color_Title");
                    if (!colorList.contains(temp)) {
                        colorList.add(temp);
                    }
                }

                // 包装
                if (Integer.parseInt(jsonObject.getString("Package_Id")) > 0) {
                    titleStrings[2] = jsonObject.getString("Package_Basetitle");
                    String temp = jsonObject.getString("Package_Title");
                    if (!packageList.contains(temp)) {
                        packageList.add(temp);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化值
     */
    private void initValue() {
        // Shows the product-level image, price, stock and name, then sets up one option row for
        // each used dimension.
        DisplayImageOptions options = UILApplication.setOptions(0);
        ImageLoader imageLoader = ImageLoader.getInstance();
        try {
            String imageUrl = jsonTotolObject.getString("Image_300_300");
            iv_goodinfo.setTag(imageUrl);
            imageLoader.displayImage(imageUrl, iv_goodinfo, options);

            Double price = Double.parseDouble(jsonTotolObject
                    .getString("SellPrice"))
                    - Double.parseDouble(jsonTotolObject
                    .getString("Rebates"));
            // This pattern has no required integer digit, so 0.5 formats as ".50", which is why
            // there are branches. Exactly 0 gives "￥0.00", and 0.5 gives "￥0" + ".50". -0.5
            // formats as "-.50", drops the sign through substring(1) and becomes "￥-0.50". 12.3
            // gives "￥12.30".
            DecimalFormat df = new DecimalFormat("########.00");
            if (price.doubleValue() == 0) {
                tv_price.setText("￥0.00");
            } else if (price < 1d && price >= 0d) {
                tv_price.setText("￥0" + df.format(price));
            } else if (price < 0d && price > -1d) {
                tv_price.setText("￥-0" + df.format(price).substring(1, df.format(price).length()));
            } else {
                tv_price.setText("￥" + df.format(price));
            }
            // The quantity checks read the stock number as substring(4, length - 1), so this text
            // must keep a four-character prefix and a one-character suffix; "(库存:25)" gives "25".
            tv_storecount.setText("(库存:" + jsonTotolObject.getString("Stock") + ")");
            tv_description.setText(jsonTotolObject.getString("ProductName"));

            // Only dimensions with a base title get an adapter, a visible row and a click
            // listener. For the others the adapter stays null, which isChooseSKU and SearchInSkus
            // allow for.
            for (int i = 0; i < 3; i++) {
                if (!TextUtils.isEmpty(titleStrings[i])) {
                    switch (i) {
                        case 0:
                            // The initial unit prompt uses the literal 请选择, while the click
                            // handler restores it from a string resource.
                            tv_choose1.setText("请选择" + titleStrings[0]);
                            myUnitAdapter = new MyGridAdapter(unitList);
                            ll_vc1.setVisibility(View.VISIBLE);
                            title1.setText(titleStrings[0]);
                            gv_goodinfo1.setAdapter(myUnitAdapter);
                            gv_goodinfo1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> arg0, View arg1,
                                                        int arg2, long arg3) {
                                    // setSeclection toggles. A new position is selected and shown
                                    // in quotes, and tapping the selected one again clears it and
                                    // restores the prompt. Price and stock are then recomputed
                                    // from the new state.
                                    if (myUnitAdapter.setSeclection(arg2)) {
                                        tv_choose1.setText("\"" + myUnitAdapter.getItem(arg2) + "\"");
                                    } else {
                                        tv_choose1.setText(context.getString(R.string.ChooseInfoDialog_select) + titleStrings[0]);
                                    }
                                    myUnitAdapter.notifyDataSetChanged();
                                    showChosedPriceAndStock();
                                }
                            });
                            break;
                        case 1:
                            tv_choose2.setText(titleStrings[1]);
                            myColorAdapter = new MyGridAdapter(colorList);
                            ll_vc2.setVisibility(View.VISIBLE);
                            title2.setText(titleStrings[1]);
                            gv_goodinfo2.setAdapter(myColorAdapter);
                            gv_goodinfo2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> arg0, View arg1,
                                                        int arg2, long arg3) {
                                    // Same toggle as the unit row, but the cleared prompt is just
                                    // the base title.
                                    if (myColorAdapter.setSeclection(arg2)) {
                                        tv_choose2.setText("\"" + myColorAdapter.getItem(arg2) + "\"");
                                    } else {
                                        tv_choose2.setText(titleStrings[1]);
                                    }
                                    myColorAdapter.notifyDataSetChanged();
                                    showChosedPriceAndStock();
                                }
                            });
                            break;
                        case 2:
                            tv_choose3.setText(titleStrings[2]);
                            myPackageAdapter = new MyGridAdapter(packageList);
                            ll_vc3.setVisibility(View.VISIBLE);
                            title3.setText(titleStrings[2]);
                            gv_goodinfo3.setAdapter(myPackageAdapter);
                            gv_goodinfo3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                @Override
                                public void onItemClick(AdapterView<?> arg0, View arg1,
                                                        int arg2, long arg3) {
                                    // Same toggle for the package row, also restoring the bare
                                    // base title.
                                    if (myPackageAdapter.setSeclection(arg2)) {
                                        tv_choose3.setText("\"" + myPackageAdapter.getItem(arg2) + "\"");
                                    } else {
                                        tv_choose3.setText(titleStrings[2]);
                                    }
                                    myPackageAdapter.notifyDataSetChanged();
                                    showChosedPriceAndStock();
                                }
                            });
                            break;
                    }
                }
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * 显示所选规格的价格和库存
     */
    private void showChosedPriceAndStock() {
        // With every used dimension chosen, the matching SKU decides price and stock. Otherwise
        // the product-level SellPrice minus Rebates and the product Stock are shown, and
        // jsonSkuObject keeps whatever it held.
        if (isChooseSKU()) {
            SearchInSkus();
        } else {
            try {
                Double price = Double.parseDouble(jsonTotolObject.getString("SellPrice"))
                        - Double.parseDouble(jsonTotolObject.getString("Rebates"));
                // The 0 before the point keeps the integer digit below 1, e.g. "0.50".
                DecimalFormat df = new DecimalFormat("#######0.00");
                tv_price.setText("￥" + df.format(price));
                // The quantity checks parse this text with substring(4, length - 1), so these
                // resources must wrap the number the same way as the literal in initValue.
                tv_storecount.setText(context.getString(R.string.ChooseInfoDialog_stock_start)
                        + jsonTotolObject.getString("Stock")
                        + context.getString(R.string.ChooseInfoDialog_stock_end));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 查找sku属性，匹配价格和库存
     */
    private void SearchInSkus() {
        // Called only when isChooseSKU is true, so every non-null adapter has a selection and
        // getItem is never asked for -1.
        boolean find = false;
        String unitString = "";
        String colorString = "";
        String packageString = "";
        if (myUnitAdapter != null && myUnitAdapter.getItem(myUnitAdapter.clickTemp) != "") {
            unitString = (String) myUnitAdapter.getItem(myUnitAdapter.clickTemp);
        }
        if (myColorAdapter != null && myColorAdapter.getItem(myColorAdapter.clickTemp) != "") {
            colorString = (String) myColorAdapter.getItem(myColorAdapter.clickTemp);
        }
        if (myPackageAdapter != null && myPackageAdapter.getItem(myPackageAdapter.clickTemp) != "") {
            packageString = (String) myPackageAdapter.getItem(myPackageAdapter.clickTemp);
        }

        // A dimension matches when the SKU title equals the choice or when the choice is empty
        // because the dimension is unused. The first matching SKU wins, and each non-matching SKU
        // resets jsonSkuObject, so it ends null when nothing matches. With only color blue in use,
        // the first SKU whose Color_Title is blue is taken.
        for (int i = 0; i < jsonSkusArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonSkusArray.getJSONObject(i);
                boolean unitChecked = jsonObject.getString("Unit_Title").equals(unitString) || TextUtils.isEmpty(unitString);
                boolean colorChecked = jsonObject.getString("Color_Title").equals(colorString) || TextUtils.isEmpty(colorString);
                boolean packageChecked = jsonObject.getString("Package_Title").equals(packageString) || TextUtils.isEmpty(packageString);

                if (unitChecked && colorChecked && packageChecked) {
                    // The SKU Price minus the product Rebates, formatted by the same branches as
                    // in initValue.
                    Double price = Double.parseDouble(jsonObject.getString("Price"))
                            - Double.parseDouble(jsonTotolObject.getString("Rebates"));
                    DecimalFormat df = new DecimalFormat("########.00");

                    if (price.doubleValue() == 0) {
                        tv_price.setText("￥0.00");
                    } else if (price < 1d && price >= 0d) {
                        tv_price.setText("￥0" + df.format(price));
                    } else if (price < 0d && price > -1d) {
                        tv_price.setText("￥-0" + df.format(price).substring(1, df.format(price).length()));
                    } else {
                        tv_price.setText("￥" + df.format(price));
                    }

                    tv_storecount.setText(context.getString(R.string.ChooseInfoDialog_stock_start)
                            + jsonObject.getString("Stock")
                            + context.getString(R.string.ChooseInfoDialog_stock_end));
                    // The confirm button reads this value to refuse a matched SKU whose Stock is
                    // 0.
                    mChooseSkuNum = jsonObject.getInt("Stock");
                    String skuImg = jsonObject.getString("Sku_Img");
                    // The SKU image replaces the product image only when its text contains "http";
                    // otherwise the current image stays.
                    if (skuImg.contains("http")) {
                        iv_goodinfo.setTag(skuImg);
                        DisplayImageOptions options = UILApplication.setOptions(0);
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        imageLoader.displayImage(skuImg, iv_goodinfo, options);
                    }
                    jsonSkuObject = jsonObject;
                    find = true;
                    break;
                } else {
                    jsonSkuObject = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        // With no match only these two texts change. mChooseSkuNum keeps its previous value, but
        // jsonSkuObject is already null, and the confirm button checks that first.
        if (!find) {
            tv_price.setText(context.getString(R.string.ChooseInfoDialog_no_good_short));
            tv_storecount.setText(context.getString(R.string.ChooseInfoDialog_stock_zero));
        }
    }

    /**
     * 判断是否已选择SKU
     */
    private boolean isChooseSKU() {
        // A dimension without a base title counts as chosen, so a product whose SKUs use no
        // dimensions, or that has no SKUs, returns true at once. A used dimension needs its
        // adapter's clickTemp to differ from -1, and the title check keeps the null adapters of
        // unused dimensions from being read.
        boolean flag1 = true;
        boolean flag2 = true;
        boolean flag3 = true;

        if (!TextUtils.isEmpty(titleStrings[0])) {
            if (myUnitAdapter.clickTemp == -1) {
                flag1 = false;
            }
        }
        if (!TextUtils.isEmpty(titleStrings[1])) {
            if (myColorAdapter.clickTemp == -1) {
                flag2 = false;
            }
        }
        if (!TextUtils.isEmpty(titleStrings[2])) {
            if (myPackageAdapter.clickTemp == -1) {
                flag3 = false;
            }
        }
        if (flag1 && flag2 && flag3) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 初始化布局
     */
    private void initView() {
        // The three option rows share child ids, so each grid and title is looked up inside its
        // own row container.
        try {
            bt_close = (ImageView) mDialogView.findViewById(R.id.bt_close);
            bt_close.setOnClickListener(this);
            btn_ok = (Button) mDialogView.findViewById(R.id.btn_ok);
            btn_ok.setOnClickListener(this);
            iv_goodinfo = (ImageView) mDialogView.findViewById(R.id.iv_goodinfo);

            tv_price = (TextView) mDialogView.findViewById(R.id.tv_price);
            tv_storecount = (TextView) mDialogView
                    .findViewById(R.id.tv_storecount);
            tv_description = (TextView) mDialogView
                    .findViewById(R.id.tv_description);
            tv_choose1 = (TextView) mDialogView.findViewById(R.id.tv_choose1);
            tv_choose2 = (TextView) mDialogView.findViewById(R.id.tv_choose2);
            tv_choose3 = (TextView) mDialogView.findViewById(R.id.tv_choose3);

            ll_vc1 = (LinearLayout) mDialogView.findViewById(R.id.vc_1);
            ll_vc2 = (LinearLayout) mDialogView.findViewById(R.id.vc_2);
            ll_vc3 = (LinearLayout) mDialogView.findViewById(R.id.vc_3);
            gv_goodinfo1 = (GridView) ll_vc1.findViewById(R.id.gv_goodinfo);
            gv_goodinfo2 = (GridView) ll_vc2.findViewById(R.id.gv_goodinfo);
            gv_goodinfo3 = (GridView) ll_vc3.findViewById(R.id.gv_goodinfo);

            title1 = (TextView) ll_vc1.findViewById(R.id.tv_title);
            title2 = (TextView) ll_vc2.findViewById(R.id.tv_title);
            title3 = (TextView) ll_vc3.findViewById(R.id.tv_title);

            ib_add = (ImageButton) mDialogView.findViewById(R.id.ib_add);
            ib_add.setOnClickListener(this);
            ib_minus = (ImageButton) mDialogView.findViewById(R.id.ib_minus);
            ib_minus.setOnClickListener(this);
            et_num = (EditText) mDialogView.findViewById(R.id.et_num);
            // Moves the cursor to the end of the initial quantity text.
            CharSequence text = et_num.getText();
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                Selection.setSelection(spanText, text.length());
            }

            et_num.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every quantity edit, including those made by the plus and minus
                    // buttons. Minus is disabled below 2, while plus only changes its look and
                    // turns gray at or above stock. A value above stock is replaced by the stock
                    // number, which runs this method again and lands in the equal case, so with
                    // stock 5 an input of 9 becomes 5. Empty text or an unparsable stock text ends
                    // in the empty catch with the buttons unchanged.
                    try {
                        oldnum = Integer.parseInt(et_num.getText().toString());
                        if (oldnum < 1) {
                            ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
                            ib_minus.setEnabled(false);
                        } else if (oldnum < 2) {
                            ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
                            ib_minus.setEnabled(false);
                        } else {
                            ib_minus.setBackgroundResource(R.drawable.bt_minus_num);
                            ib_minus.setEnabled(true);
                        }
                        String stockString = tv_storecount.getText().toString();

                        if (oldnum > Integer.parseInt(stockString.substring(4, stockString.length() - 1))) {
                            ib_add.setBackgroundResource(R.drawable.bt_add_num_gray);
                            et_num.setText(stockString.substring(4, stockString.length() - 1));

                            CharSequence text = et_num.getText();
                            if (text instanceof Spannable) {
                                Spannable spanText = (Spannable) text;
                                Selection.setSelection(spanText, text.length());
                            }

                        } else if (oldnum == Integer.parseInt(stockString.substring(4, stockString.length() - 1))) {
                            ib_add.setBackgroundResource(R.drawable.bt_add_num_gray);
                        } else {
                            ib_add.setBackgroundResource(R.drawable.bt_add_num);

                        }

                    } catch (Exception e) {
                    }
                }
            });

            // Hot-sale and contract products lock the quantity controls, so the amount stays at
            // the layout's initial value.
            if (isHotSlae || jsonTotolObject.getString("virtual_type").equals("1")) {
                ib_add.setEnabled(false);
                ib_add.setBackgroundResource(R.drawable.bt_add_num_gray);
                ib_minus.setEnabled(false);
                et_num.setEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // The quantity is parsed before the switch for every button. If the field is empty or
            // not a number, the exception goes to the catch, where only the close button acts.
            oldnum = Integer.parseInt(et_num.getText().toString());
            String stockString = tv_storecount.getText().toString();
            switch (v.getId()) {
                // The checks run in order, each stopping with a toast. First, options still
                // missing while SKUs exist. Next, no matched SKU, which also covers SKUs that use
                // no dimension, since SearchInSkus then never runs. Then a matched SKU with zero
                // stock, and finally a quantity below 1. Only after all of them does the mode
                // choose buy or cart.
                case R.id.btn_ok:
                    if (!isChooseSKU()) {
                        if (jsonSkusArray.length() > 0) {
                            Toast.makeText(context, context.getString(R.string.ChooseInfoDialog_select_first), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                    if (jsonSkuObject == null && jsonSkusArray.length() != 0) {
                        Toast.makeText(context, context.getString(R.string.ChooseInfoDialog_no_good), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (jsonSkusArray.length() > 0 && mChooseSkuNum == 0) {
                        Toast.makeText(context, context.getString(R.string.ChooseInfoDialog_no_good), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (oldnum < 1) {
                        Toast.makeText(context, context.getString(R.string.ChooseInfoDialog_smaller_than_one), Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (TAG_BUY_OR_CART) {
                        sendtoBuy(oldnum);
                    } else {
                        sendtoCart(oldnum);
                    }
                    break;
                case R.id.bt_close:
                    dismiss();
                    break;
                case R.id.ib_minus:
                    // Steps down only when the text is not exactly "1"; the watcher normally
                    // disables this button below 2 already.
                    if (!et_num.getText().toString().equals("1")) {
                        et_num.setText(oldnum - 1 + "");
                        CharSequence text = et_num.getText();
                        if (text instanceof Spannable) {
                            Spannable spanText = (Spannable) text;
                            Selection.setSelection(spanText, text.length());
                        }
                    }
                    break;
                case R.id.ib_add:
                    // Adds one only while the result stays within the shown stock; with "(库存:3)"
                    // and a quantity of 3, the toast appears instead. A stock text that cannot be
                    // parsed throws into the catch and nothing changes.
                    if (oldnum + 1 <= Integer.parseInt(stockString.substring(4, stockString.length() - 1))) {
                        et_num.setText(oldnum + 1 + "");

                        CharSequence text = et_num.getText();
                        if (text instanceof Spannable) {
                            Spannable spanText = (Spannable) text;
                            Selection.setSelection(spanText, text.length());
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.ChooseInfoDialog_bigger_than_stock), Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (v.getId() == R.id.bt_close) {
                dismiss();
            }
        }

    }

    /**
     * 添加到购物车
     */
    private void sendtoCart(int oldnum) {
        // Rechecks the selection, starts the cart request and closes at once. The result still
        // arrives through the handler, which is bound to the thread's looper rather than to this
        // window, and is shown as a toast.
        if (isChooseSKU()) {
            runAddToShopCartAsyncTask(oldnum);
            dismiss();
        } else {
            Toast.makeText(context, context.getString(R.string.ChooseInfoDialog_select_first), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 加入到购物车
     *
     * @param num
     */
    private void runAddToShopCartAsyncTask(int num) {
        // skuid stays "0" when jsonSkuObject is null, which the confirm checks allow only for
        // products without SKUs.
        String skuid = "0";
        try {
            if (jsonSkuObject != null) {
                skuid = jsonSkuObject.getString("Id");
            }
            String[] ss = {productid, skuid, mStoreid, "1", num + ""};
            // The loading dialog gets this dialog's handler, and handleMessage dismisses it on
            // every message.
            if (!LoadingDialog.isShowing()) {
                LoadingDialog.showProgressDialog(context, handler);
            }
            RequestParams params = new RequestParams();

            params.put("productId", productid);
            params.put("skuid", skuid);
            params.put("storeId", mStoreid);
            params.put("isReturnDataList", "1");
            params.put("Num", num + "");
            // 101 is the code handleMessage matches to toast the server reply; the task is kept in
            // the field so stopAllTask can cancel it.
            addToShopCartAsyncTask = new PublicAsyncTask(context, handler,
                    "/ProductServer/ShopCart/AddToShopCart",
                    101, params);
            addToShopCartAsyncTask.execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Single-choice option list for one grid row. clickTemp holds the selected position, or -1 for
    // none, and the outer class reads it directly.
    private class MyGridAdapter extends BaseAdapter {

        private List<String> mlist;
        public int clickTemp = -1;

        public MyGridAdapter(List<String> list) {
            mlist = list;
        }

        /**
         * Tapping a new position selects it and returns true; tapping the selected one clears it
         * and returns false. With clickTemp 2, tapping 2 gives -1 and false, while tapping 0 gives
         * 0 and true.
         */
        public boolean setSeclection(int position) {
            if (clickTemp != position) {
                clickTemp = position;
                return true;
            } else {
                clickTemp = -1;
                return false;
            }
        }

        @Override
        public int getCount() {
            return mlist.size();
        }

        @Override
        public Object getItem(int position) {
            return mlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            // Reuses a recycled cell through the TextView stored in its tag, and restyles the cell
            // on every call so it never keeps an old highlight: solid pink with white text for the
            // selection, pink outline and pink text for the rest.
            TextView tv;
            if (convertView != null && convertView.getTag() != null) {
                tv = (TextView) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.item_choose_info, null);
                tv = (TextView) convertView.findViewById(R.id.tv_choice);
                convertView.setTag(tv);
            }
            if (clickTemp == position) {
                convertView.setBackgroundResource(R.drawable.bg_pink_solid);
                tv.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                convertView.setBackgroundResource(R.drawable.bg_pink_line);
                tv.setTextColor(context.getResources().getColor(R.color.bg_pink));
            }
            tv.setText(mlist.get(position));
            return convertView;
        }
    }

}
