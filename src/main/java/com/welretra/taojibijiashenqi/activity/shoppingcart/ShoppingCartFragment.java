/*
 * Shows the signed-in user's shopping cart: it loads the cart from the server, lists the main
 * goods and lets the user pick some to check out or, in edit mode, to delete.
 * getGainCartListSuccess sorts each cart entry by its "type": "1" goes to the main list, while "2"
 * and "3" are grouped by "parentid" into the gift and add-on maps. doMarkPrice then fills
 * markPrice per main id. markCheckStatue holds a check mark per main id, and changeTotalPrice
 * turns the marks into the shown total, the checkedCartArray sent to ConfirmOrderActivity_ and the
 * delete id list. Every change of quantity or every delete goes to the server, and the cart is
 * then rebuilt from the server's answer.
 */
package com.welretra.taojibijiashenqi.activity.shoppingcart;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welretra.taojibijiashenqi.BaseFragment;
import com.welretra.taojibijiashenqi.MyApplication;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.activity.ConfirmOrderActivity_;
import com.welretra.taojibijiashenqi.activity.GoodsDetailActivity_;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.TimeUtil;
import com.welretra.taojibijiashenqi.util.UILApplication;
import com.welretra.taojibijiashenqi.widget.Spanny;
import com.welretra.taojibijiashenqi.widget.dialog.GoodNumberDialog;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;
import com.welretra.taojibijiashenqi.widget.xlistview.XListView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map.Entry;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for the cart tab; its layout views are injected by AndroidAnnotations and can only be
 * used once onAfterViews has run.
 */
@EFragment(R.layout.fragment_shopingcart)
public class ShoppingCartFragment extends BaseFragment {

    private String TAG = "ShoppingCartFragment";

    /**
     * Injected application object; its onCheckLogin guards every user action and the reload in
     * onResume.
     */
    @App
    MyApplication application;
    /**
     * View fields are filled by AndroidAnnotations from view ids that match the field names,
     * before onAfterViews runs.
     */
    @ViewById
    Button btn_pay_bill, btn_pay_del;
    @ViewById
    CheckBox chChoise;
    @ViewById
    LinearLayout ll_null_product;
    @ViewById
    TextView tv_null_info, tvPrice;
    @ViewById
    XListView xListView = null;

    /**
     * Row type constants stored in each row's ItemTag; only TYPE_PRODUCT_TYPE is assigned by the
     * adapter, and isTypeCorrect checks for it before a recycled row is reused.
     */
    private class ItemType {
        public static final int TYPE_BLANK = 0;
        public static final int TYPE_SHOPPINGINFO = 1;
        public static final int TYPE_PRODUCT_TYPE = 2;
    }

    /**
     * Shared image loader, set in onAfterViews together with the display options used for every
     * product image.
     */
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    //商品列表Adapter
    private CartListAdapter adapter = null;
    // 购物车Json
    private JSONArray shoppingCartJsonArray = new JSONArray();
    //  主商品Json
    private JSONArray mainShoppingJsonArray = new JSONArray();
    //  赠品hashmap
    private HashMap<String, JSONArray> giveShoppingHm = new HashMap();
    //  加价购hashmap
    private HashMap<String, JSONArray> saleShoppingHm = new HashMap();
    //  所有item的view
    private ArrayList<ProductItemView> lstItemView = new ArrayList();

    //  标记是否选中
    private HashMap<String, Boolean> markCheckStatue = new HashMap();
    //  标记每个商品的价格
    private HashMap<String, Double> markPrice = new HashMap();
    //待删除的商品id，逗号分隔
    private String delProId = "";
    //    选中的商品Array
    private JSONArray checkedCartArray = new JSONArray();

    //总价  临时变量
    private double totalPrice = 0;

    //    是否为首次加载数据
    private boolean isLoadData = true;
    //    商品取消选中时为true，避免全选框监听改变所有商品状态
    private boolean isAllNotChecked = false;

    /**
     * Check state given to a main id that has no entry in markCheckStatue yet; the select-all
     * listener sets it to the value it last applied.
     */
    private boolean chChoiseChecked = true;
    /**
     * Set to the main row count each time the adapter's getCount runs.
     */
    private int countAll = 0;
    //是否处于编辑状态
    private boolean isEdit = false;
    //    是否需要刷新数据
    public static boolean needRefresh = true;

    /**
     * Closes the loading dialog on a message whose what is 10 and ignores every other message.
     */
    private Handler cartHandler = new Handler() {
        @Override
        @SuppressLint("NewApi")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10:
                    LoadingDialog.dismissProgressDialog();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Runs once the views are injected: title bar, image options, adapter, bottom bar. It sets
     * needRefresh so that the next onResume loads the cart.
     */
    @Override
    @AfterViews
    protected void onAfterViews() {
        mContext = getActivity();
        initTopView();
        this.options = UILApplication.setOptions();
        this.imageLoader = ImageLoader.getInstance();
        initView();
        initBottom();
        needRefresh = true;

    }

    /**
     * The cart is fetched only when the user is signed in and needRefresh is set. Because
     * needRefresh is public static, other code can set it to force a reload here. It is cleared
     * after the fetch starts, so returning to this tab does not fetch again. isLoadData makes that
     * load check select-all.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (application.onCheckLogin(mContext)) {
            if (needRefresh) {
                isLoadData = true;
                initValue();
                needRefresh = false;
            }
        }
    }

    /**
     * The right title text toggles edit mode. In edit mode the delete button and the quantity
     * editors show; out of edit mode the pay button shows. The toggle is decided by comparing the
     * current title text with the cart_edit_gone string.
     */
    private void initTopView() {
        setTopViewTitleRight(getString(R.string.tab_shoppingcart), getString(R.string.cart_edit), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (application.onCheckLogin(mContext)) {
                    if (tv_right_title.getText().toString().trim().equals(getString(R.string.cart_edit_gone))) {
                        tv_right_title.setText(getString(R.string.cart_edit));
                        isEdit = false;
                        btn_pay_del.setVisibility(View.GONE);
                        btn_pay_bill.setVisibility(View.VISIBLE);
                    } else {
                        tv_right_title.setText(getString(R.string.cart_edit_gone));
                        tv_right_title.setFocusable(true);
                        tv_right_title.requestFocus();
                        isEdit = true;
                        btn_pay_del.setVisibility(View.VISIBLE);
                        btn_pay_bill.setVisibility(View.GONE);
                        // Turning select-all off fires its listener (only if it was on), which
                        // unchecks every main item, so nothing picked for payment stays picked for
                        // deletion.
                        chChoise.setChecked(false);
                    }

                    // Reaches only holders already gathered in lstItemView; rows bound later read
                    // isEdit in addProductView.
                    setPriceVisible(isEdit);
                }
            }
        });
    }

    /**
     * Shows or hides the quantity editor (minus, number, plus, delete) of every gathered row.
     */
    private void setPriceVisible(boolean isVisible) {
        for (int i = 0; i < lstItemView.size(); i++) {
            if (isVisible) {
                lstItemView.get(i).llDynamicInfoLayout.setVisibility(View.VISIBLE);
            } else {
                lstItemView.get(i).llDynamicInfoLayout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 初始化列表
     */
    private void initView() {
        // Pull-to-refresh and load-more are both turned off, so the list changes only through
        // server calls made in this fragment.
        adapter = new CartListAdapter();
        xListView.setPullRefreshEnable(false);
        xListView.setPullLoadEnable(false);
        xListView.setAdapter(adapter);
        lstItemView.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * 读取购物车列表
     */
    public void initValue() {
        // Marks are cleared so every row falls back to chChoiseChecked. If select-all was on,
        // unchecking it runs its listener on the old list first; a reload with isLoadData set then
        // checks it again for the new list.
        Log.i(TAG, "=====initValue");
        markCheckStatue.clear();
        chChoise.setChecked(false);
        runGetGainCartListTask();
    }

    /**
     * 购物车列表
     */
    private void runGetGainCartListTask() {
        // Fetches the whole cart with no parameters; a parsed success goes through
        // getGainCartListSuccess, which rebuilds all lists, prices and the total.
        LoadingDialog.showProgressDialog(mContext);
        RequestParams params = new RequestParams();
        HttpHelper.loadHttpData("/ProductServer/ShopCart/GainCartList", params, new BaseResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String responseString) {
                Log.i(TAG, "responseString = " + responseString);
                // When the result is rejected, the main list is emptied and the gathered rows
                // dropped, so the adapter shows no rows; the mark and price maps keep their old
                // entries.
                if (handleHttpResult(responseString, true, false)) {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        getGainCartListSuccess(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    mainShoppingJsonArray = new JSONArray();
                    lstItemView.clear();
                    adapter.notifyDataSetChanged();
                }
                // Dismissed on every success path, including a JSON parse error; the failure path
                // below dismisses it too.
                LoadingDialog.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                super.onFailure(statusCode, responseString);
                LoadingDialog.dismissProgressDialog();
                HttpHelper.httpFailure(mContext, statusCode, responseString);
            }

        });
    }

    /**
     * 通过产品id 删除购物车中的记录
     */
    private void runClearShopCartByProductIdTask(String productId) {
        // productId is either one goods id from a row's delete button or the comma-joined list
        // from the bottom delete button. On success the whole cart is reloaded; isLoadData is
        // false by then, so select-all is not checked again and rows take chChoiseChecked.
        LoadingDialog.showProgressDialog(mContext);
        RequestParams params = new RequestParams();
        params.put("productid", productId);
        HttpHelper.loadHttpData("/ProductServer/ShopCart/ClearShopCartByProductId", params, new BaseResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String responseString) {
                Log.i(TAG, "responseString = " + responseString);
                if (handleHttpResult(responseString, false, false)) {
                    initValue();
                    showToast(R.string.cart_delete_seccuss);
                }
                LoadingDialog.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                super.onFailure(statusCode, responseString);
                LoadingDialog.dismissProgressDialog();
                HttpHelper.httpFailure(mContext, statusCode, responseString);
            }

        });
    }

    /**
     * 加号减号 更新数量
     */
    private void runModifyPrpductNumTask(String productId, String type, String skuid) {
        // type is "add" or "minus" from the row buttons. The response carries the updated cart and
        // is parsed straight away, without a separate fetch. Marks are not cleared, so the user's
        // selection survives the change while doMarkPrice recomputes the prices.
        LoadingDialog.showProgressDialog(mContext);

        RequestParams params = new RequestParams();
        params.put("productId", productId);
        params.put("type", type);
        params.put("skuid", skuid);

        HttpHelper.loadHttpData("/ProductServer/ShopCart/ModifyPrpductNum", params, new BaseResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String responseString) {
                Log.i(TAG, "responseString = " + responseString);
                if (handleHttpResult(responseString, true, true)) {
                    try {
                        JSONObject json = new JSONObject(responseString);
                        getGainCartListSuccess(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                LoadingDialog.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                super.onFailure(statusCode, responseString);
                LoadingDialog.dismissProgressDialog();
                HttpHelper.httpFailure(mContext, statusCode, responseString);
            }
        });
    }

    /**
     * 输入框对话框输入数字，更新数量
     */
    private void runSetPrpductNumTask(String productId, String num, String skuid) {
        // num is the number chosen in the quantity dialog, as a string. On success the cart is
        // fetched again through initValue, which clears all marks.
        LoadingDialog.showProgressDialog(mContext);

        RequestParams params = new RequestParams();
        params.put("productId", productId);
        params.put("num", num);
        params.put("skuid", skuid);
        HttpHelper.loadHttpData("/ProductServer/ShopCart/SetPrpductNum", params, new BaseResponseHandler() {

            @Override
            public void onSuccess(int statusCode, String responseString) {
                Log.i(TAG, "responseString = " + responseString);
                if (handleHttpResult(responseString, true, false)) {
                    showToast(R.string.cart_num_seccuss);
                    initValue();
                }
                LoadingDialog.dismissProgressDialog();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
                super.onFailure(statusCode, responseString);
                LoadingDialog.dismissProgressDialog();
                HttpHelper.httpFailure(mContext, statusCode, responseString);
            }

        });
    }

    /**
     * 停止刷新，LoadingDialog消失
     */
    public void onLoadEnded() {
        // Called at the end of each cart parse and after a select-all change; it dismisses the
        // dialog and stamps the list header with the current time.
        LoadingDialog.dismissProgressDialog();
        xListView.stopRefresh();
        xListView.setRefreshTime(TimeUtil.getDateTime(System.currentTimeMillis()));
    }

    /**
     * 初始底部按钮
     */
    @SuppressWarnings("deprecation")
    private void initBottom() {
        // The delete button starts hidden because the fragment opens outside edit mode.
        btn_pay_del.setText(getString(R.string.cart_choise_delete));
        btn_pay_del.setVisibility(View.GONE);

        // The price starts at ¥ 0.00 before any cart is loaded; the label is black and the amount
        // is in the title color.
        tvPrice.setText(new Spanny(getString(R.string.pay_amount), new ForegroundColorSpan(Color.BLACK))
                .append("" + "¥ " + "0.00", new ForegroundColorSpan(getResources().getColor(R.color.bg_title))));
        btn_pay_bill.setText(getString(R.string.cart_commfit));

        chChoise.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This handler also runs when code calls chChoise.setChecked, not only on a tap:
                // from initValue, initTopView, getGainCartListSuccess and controlChoise.
                if (application.onCheckLogin(mContext)) {
                    //由商品取消选中引起时，不改变所有商品的选中状态
                    if (!isAllNotChecked) {
                        //该状态为全选 的默认取值。 商品第一次选中时，需要用到这个值
                        chChoiseChecked = isChecked;
                        // The order matters: marks are set first, the gathered rows are cleared so
                        // that rebinding gathers them again, and the rebound rows then read the
                        // new marks before the total is recomputed.
                        allCheckMardCheckedState(isChecked);
                        lstItemView.clear();
                        adapter.notifyDataSetChanged();
                        changeTotalPrice();
                        onLoadEnded();
                    }
                }
            }
        });

        btn_pay_bill.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (application.onCheckLogin(mContext)) {
                    // checkedCartArray is rebuilt by changeTotalPrice on every mark change. An
                    // empty selection gives one toast for an empty cart and another when items
                    // exist but none are picked.
                    if (checkedCartArray.length() <= 0) {
                        if (mainShoppingJsonArray.length() <= 0) {
                            Toast.makeText(mContext, getString(R.string.please_add_cart), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, getString(R.string.cart_check_pay_goods), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Log.e("checkedCartArray", "" + checkedCartArray);

                        //  跳转确认订单页面
                        Intent intent = new Intent(mContext, ConfirmOrderActivity_.class);
                        // Sent as a JSON string with each picked main item followed by its gifts
                        // and add-ons.
                        intent.putExtra("data", checkedCartArray.toString());
                        intent.putExtra("isBuy", false);
                        mContext.startActivity(intent);
                    }
                }
            }
        });

        btn_pay_del.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (application.onCheckLogin(mContext)) {
                    // delProId was built by the last changeTotalPrice; an empty string means no
                    // main item is checked.
                    if (delProId.length() > 0) {
                        // Drops the trailing comma added in getCheckedProductJson, e.g. "12,15,"
                        // becomes "12,15".
                        delProId = delProId.substring(0, delProId.length() - 1);
                        runClearShopCartByProductIdTask(delProId);
                    } else {
                        Toast.makeText(mContext, getString(R.string.cart_please_choise_pro), Toast.LENGTH_SHORT).show();
                    }
                    // Rebuilt from the marks after every click, so a delete that fails can be
                    // tapped again with the same selection.
                    changeTotalPrice();
                }
            }
        });

    }

    /**
     * 选中商品改变总价格
     */
    private void changeTotalPrice() {
        // Rebuilds the total, checkedCartArray and delProId from scratch. Only ids that are
        // checked and have a price in markPrice count. Because the walk follows HashMap order, the
        // ids come in no fixed order, not in list order. Example: marks {a:true, b:false} with
        // prices a=25.5 and b=10 give a total of 25.5, shown as ¥ 25.50.
        delProId = "";
        double dTotalPrice = 0;
        checkedCartArray = new JSONArray();
        Iterator<Entry<String, Boolean>> it = markCheckStatue.entrySet().iterator();
        while (it.hasNext()) {
            Entry<String, Boolean> entry = it.next();
            String id = entry.getKey();
            Boolean isCheck = entry.getValue();
            if (isCheck && markPrice.containsKey(id)) {
                dTotalPrice += markPrice.get(id);
                getCheckedProductJson(id);
            }
        }
        // The pattern has no required integer digit, so a value below 1 formats as ".50". The
        // middle branch adds the leading "0" (0.5 becomes ¥ 0.50), and the first branch writes
        // 0.00 for a zero total, which would otherwise show as ".00".
        DecimalFormat df = new DecimalFormat("########.00");

        if (dTotalPrice == 0) {
            tvPrice.setText(new Spanny(getString(R.string.pay_amount), new ForegroundColorSpan(Color.BLACK))
                    .append("" + "¥ " + "0.00", new ForegroundColorSpan(getResources().getColor(R.color.bg_title))));
        } else if (dTotalPrice < 1) {
            tvPrice.setText(new Spanny(getString(R.string.pay_amount), new ForegroundColorSpan(Color.BLACK)).append(
                    "" + "¥ " + "0" + df.format(dTotalPrice), new ForegroundColorSpan(getResources().getColor(R.color.bg_title))));
        } else {
            tvPrice.setText(new Spanny(getString(R.string.pay_amount), new ForegroundColorSpan(Color.BLACK)).append(
                    "" + "¥ " + df.format(dTotalPrice), new ForegroundColorSpan(getResources().getColor(R.color.bg_title))));
        }
    }

    /**
     * 组织已选择的商品
     */
    private void getCheckedProductJson(String id) {
        // Finds the main entry whose "id" matches, then appends that entry, its gifts and its
        // add-ons to checkedCartArray, in that order. The goodsid read throws if the key is
        // missing, which ends the scan for this id.
        JSONArray jsoncartArray = mainShoppingJsonArray;
        try {
            for (int i = 0; i < jsoncartArray.length(); i++) {
                jsoncartArray.getJSONObject(i).getString("goodsid");
                String idtmp = jsoncartArray.getJSONObject(i).getString("id");
                if (idtmp.equals(id)) {
                    checkedCartArray.put(jsoncartArray.getJSONObject(i));
                    // The delete list takes the goods id, as a row's own delete does, each with a
                    // trailing comma, e.g. "12,15,"; the delete button strips the last one.
                    delProId += jsoncartArray.getJSONObject(i).getString("goodsid") + ",";
                    getCheckedGiveProductJson(id);
                    getCheckedSaleProductJson(id);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 组织已选择的赠品
     */
    private void getCheckedGiveProductJson(String id) {
        // Gifts are grouped under their parentid in getGainCartListSuccess, so every entry in this
        // group passes the parentid test.
        if (giveShoppingHm.containsKey(id)) {
            JSONArray jsoncartArray = giveShoppingHm.get(id);
            try {
                for (int i = 0; i < jsoncartArray.length(); i++) {
                    if (jsoncartArray.getJSONObject(i).getString("parentid").equals(id)) {
                        checkedCartArray.put(jsoncartArray.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 组织已选择的加价购
     */
    private void getCheckedSaleProductJson(String id) {
        // Add-ons for the id, taken from the group built by getGainCartListSuccess; each one also
        // goes to checkout.
        if (saleShoppingHm.containsKey(id)) {
            JSONArray jsoncartArray = saleShoppingHm.get(id);
            try {
                for (int i = 0; i < jsoncartArray.length(); i++) {
                    if (jsoncartArray.getJSONObject(i).getString("parentid").equals(id)) {
                        checkedCartArray.put(jsoncartArray.getJSONObject(i));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 点击全选，改变所有单个商品选中状态
     */
    private void allCheckMardCheckedState(boolean isChecked) {
        // Sets the same mark on every main id. The goodsid and skuid reads only test that the keys
        // exist: a missing key throws and leaves the later entries unmarked.
        JSONArray jsoncartArray = mainShoppingJsonArray;
        try {
            for (int i = 0; i < jsoncartArray.length(); i++) {
                jsoncartArray.getJSONObject(i).getString("goodsid");
                String id = jsoncartArray.getJSONObject(i).getString("id");
                jsoncartArray.getJSONObject(i).getString("skuid");
                inputMarkCheckedState(id, isChecked);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 放入集合中
     */
    private void inputMarkCheckedState(String id, boolean isCheck) {
        // Replaces any earlier mark for the id; put alone would give the same result.
        if (markCheckStatue.containsKey(id)) {
            markCheckStatue.remove(id);
        }
        markCheckStatue.put(id, isCheck);
    }

    /**
     * 整理所有参数
     */
    private void getGainCartListSuccess(JSONObject jsonObject) {
        // "Data" is read as a string and parsed again. Types "1", "2" and "3" go to the main list,
        // the gift groups and the add-on groups; any other type is dropped. Example: entries {type
        // 1, id 7}, {type 2, parentid 7} and {type 3, parentid 7} give main [7], gifts {7:[…]} and
        // add-ons {7:[…]}. A gift or add-on is shown under its main row only if its parentid
        // equals that row's "id".
        try {
            JSONObject json = new JSONObject(jsonObject.getString("Data"));
            shoppingCartJsonArray = json.getJSONArray("CartList");
            mainShoppingJsonArray = new JSONArray();
            giveShoppingHm = new HashMap();
            saleShoppingHm = new HashMap();
            int mainIndex = 0;
            for (int i = 0; i < shoppingCartJsonArray.length(); i++) {
                JSONObject jsonItem = shoppingCartJsonArray.getJSONObject(i);
                if (jsonItem.getString("type").equals("1")) {
                    // Writing at mainIndex appends, so main items keep their server order.
                    mainShoppingJsonArray.put(mainIndex, shoppingCartJsonArray.getJSONObject(i));
                    mainIndex++;
                } else if (jsonItem.getString("type").equals("2")) {
                    if (giveShoppingHm.containsKey(jsonItem.getString("parentid"))) {
                        JSONArray giveJsonArray = giveShoppingHm.get(jsonItem.getString("parentid"));
                        giveJsonArray.put(giveJsonArray.length(), shoppingCartJsonArray.getJSONObject(i));
                        giveShoppingHm.put(jsonItem.getString("parentid"), giveJsonArray);
                    } else {
                        JSONArray giveJsonArray = new JSONArray();
                        giveJsonArray.put(giveJsonArray.length(), shoppingCartJsonArray.getJSONObject(i));
                        giveShoppingHm.put(jsonItem.getString("parentid"), giveJsonArray);
                    }
                } else if (jsonItem.getString("type").equals("3")) {
                    if (saleShoppingHm.containsKey(jsonItem.getString("parentid"))) {
                        JSONArray saleJsonArray = saleShoppingHm.get(jsonItem.getString("parentid"));
                        saleJsonArray.put(saleJsonArray.length(), shoppingCartJsonArray.getJSONObject(i));
                        saleShoppingHm.put(jsonItem.getString("parentid"), saleJsonArray);
                    } else {
                        JSONArray saleJsonArray = new JSONArray();
                        saleJsonArray.put(saleJsonArray.length(), shoppingCartJsonArray.getJSONObject(i));
                        saleShoppingHm.put(jsonItem.getString("parentid"), saleJsonArray);
                    }
                }
            }
            lstItemView.clear();
            adapter.notifyDataSetChanged();
            // Stored only; the shown total is computed from markPrice in changeTotalPrice.
            totalPrice = Double.valueOf(json.getString("totalPrice"));
            // Checking select-all here runs its listener before doMarkPrice, so the total is
            // computed again below with the new prices.
            if (isLoadData) {
                //首次加载时默认全选
                chChoise.setChecked(true);
            }
        } catch (JSONException e) {
            // On a malformed response the cart shows as empty and select-all is turned off.
            e.printStackTrace();
            mainShoppingJsonArray = new JSONArray();
            lstItemView.clear();
            adapter.notifyDataSetChanged();
            totalPrice = 0;
            chChoise.setChecked(false);
        }
        // Cleared so that later reloads (after a delete or a quantity change) leave select-all as
        // it is.
        isLoadData = false;
        // doMarkPrice must run before changeTotalPrice so the total uses this response's prices
        // and quantities.
        doMarkPrice();
        changeTotalPrice();
        onLoadEnded();
        // The empty-cart panel shows whenever no main item survived parsing, including after a
        // parse error.
        if (mainShoppingJsonArray.length() <= 0) {
            ll_null_product.setVisibility(View.VISIBLE);
        } else {
            ll_null_product.setVisibility(View.GONE);
        }
    }

    /**
     * 设置每个id的价格
     */
    private void doMarkPrice() {
        // Per main id, the price is currentPrice times goodsnum plus its add-ons. Example: 12.5 ×
        // 2 = 25, plus one add-on at 3 × 1, gives 28. Entries for ids no longer in the cart are
        // not removed.
        JSONArray jsoncartArray = mainShoppingJsonArray;
        try {
            for (int i = 0; i < jsoncartArray.length(); i++) {
                jsoncartArray.getJSONObject(i).getString("goodsid");
                String currentPrice = jsoncartArray.getJSONObject(i).getString("currentPrice");
                String goodsNum = jsoncartArray.getJSONObject(i).getString("goodsnum");
                double dPrice = Double.valueOf(currentPrice) * Double.valueOf(goodsNum);
                String id = jsoncartArray.getJSONObject(i).getString("id");
                //加价购
                dPrice += getProducePrice(id);
                markPrice.put(id, dPrice);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取商品加价购的价格
     */
    private double getProducePrice(String id) {
        // Sums price times quantity over the add-ons whose parent is this id; gifts add nothing.
        // An id with no add-ons gives 0.
        double dPrice = 0;
        if (saleShoppingHm.containsKey(id)) {
            JSONArray jsoncartArray = saleShoppingHm.get(id);
            try {
                for (int i = 0; i < jsoncartArray.length(); i++) {
                    if (jsoncartArray.getJSONObject(i).getString("parentid").equals(id)) {
                        String currentPriceSale = jsoncartArray.getJSONObject(i).getString("currentPrice");
                        String goodsNumSale = jsoncartArray.getJSONObject(i).getString("goodsnum");
                        dPrice += Double.valueOf(currentPriceSale) * Double.valueOf(goodsNumSale);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return dPrice;
    }

    /**
     * 主商品
     */
    private class ProductItemView {
        /**
         * View holder for one main row, kept in its ItemTag so a recycled view is rebound without
         * calling findViewById again.
         */
        List<GiftInfoView> lstGiftInfoView;
        //主商品
        LinearLayout llProduct;
        LinearLayout llStaticInfoLayout;

        ImageView ivGoodInfo, ll_null_wishes;
        TextView tvGoodInfo;
        TextView tvGoodSizeTextView;
        TextView tvGoodColorTextView;
        TextView tvGoodPriceTextView;
        TextView tvGoodAmountTextView;
        TextView tvGoodGiftTextView;
        TextView tvGoodPackage;
        CheckBox cbSelect;
        //赠品
        LinearLayout llGiftInfo;
        TextView tvGiftTextView;
        //编辑数量
        LinearLayout llDynamicInfoLayout;

        ImageButton ib_minus, ib_add, ib_del;
        EditText et_num;
        /**
         * The watcher now attached to et_num, kept so the next bind of this view can remove it.
         */
        TextWatcher numWatcher;
    }

    /**
     * 赠品
     */
    private class GiftInfoView {
        LinearLayout llGift;
        ImageView ivGiftImageView;
        TextView tvGiftTextView;
        TextView tvGiftCountTextView;
    }

    /**
     * Tag set on every inflated row: the row type plus its holder.
     */
    private class ItemTag {
        int type;
        ProductItemView item;
    }

    /**
     * One row per main item; gifts and add-ons appear only as text under their parent row. The
     * check boxes and quantity buttons in each row feed the fragment's marks and server tasks.
     */
    private class CartListAdapter extends BaseAdapter {

        /**
         * Main row count from the last getCount; addProductView uses it to cap lstItemView.
         */
        private int count = 0;
        /**
         * Message id given to GoodNumberDialog and matched by the row's handler when the chosen
         * number comes back.
         */
        private final int MSG_ID_ChangeGoodNum = 0x1;
        /**
         * Holder of the row bound last; shared by all rows, so callbacks use their own captured
         * copy.
         */
        ProductItemView itemView = null;

        @Override
        public int getCount() {
            // Reads the live main array, so after the array is replaced a notifyDataSetChanged
            // call changes the row count.
            count = mainShoppingJsonArray.length();
            countAll = count;

            return count;
        }

        @Override
        public Object getItem(int position) {
            JSONObject jsonObject = null;
            try {
                jsonObject = mainShoppingJsonArray.getJSONObject(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public long getItemId(int position) {
            // The position is used as the row id; ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            return addProductView(position, convertView);
        }

        /**
         * 购物车的每个商品的信息
         */
        private View addProductView(final int position, View convertView) {

            // A recycled view is reused only when its tag marks it as a product row; otherwise a
            // new row is inflated and its holder built.
            if ((null != convertView) && isTypeCorrect(convertView, ItemType.TYPE_PRODUCT_TYPE)) {

                ItemTag tag = (ItemTag) convertView.getTag();
                itemView = tag.item;

            } else {
                itemView = new ProductItemView();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_cart_good, null);
                itemView.llProduct = (LinearLayout) convertView.findViewById(R.id.ll_product);
                itemView.cbSelect = (CheckBox) convertView.findViewById(R.id.cb_select);
                itemView.ivGoodInfo = (ImageView) convertView.findViewById(R.id.iv_good_info);
                itemView.tvGoodInfo = (TextView) convertView.findViewById(R.id.tv_good_info);
                //静态
                itemView.llStaticInfoLayout = (LinearLayout) convertView.findViewById(R.id.ll_good_static_info);
                itemView.tvGoodSizeTextView = (TextView) convertView.findViewById(R.id.tv_good_size);
                itemView.tvGoodColorTextView = (TextView) convertView.findViewById(R.id.tv_good_color);
                itemView.tvGoodPriceTextView = (TextView) convertView.findViewById(R.id.tv_good_prices);
                itemView.tvGoodAmountTextView = (TextView) convertView.findViewById(R.id.tv_good_amount);
                itemView.tvGoodGiftTextView = (TextView) convertView.findViewById(R.id.tv_good_gift);
                itemView.tvGoodPackage = (TextView) convertView.findViewById(R.id.tv_good_package);

                //动态
                itemView.llDynamicInfoLayout = (LinearLayout) convertView.findViewById(R.id.ll_good_dynamic_info);
                itemView.ib_minus = (ImageButton) convertView.findViewById(R.id.ib_minus);
                itemView.ib_add = (ImageButton) convertView.findViewById(R.id.ib_add);
                itemView.et_num = (EditText) convertView.findViewById(R.id.et_num);
                // Not focusable, so the number cannot be typed in place; a click opens the
                // quantity dialog instead.
                itemView.et_num.setFocusable(false);
                itemView.ib_del = (ImageButton) convertView.findViewById(R.id.ib_del);

                //赠品
                itemView.llGiftInfo = (LinearLayout) convertView.findViewById(R.id.ll_gift_list);
                itemView.lstGiftInfoView = new ArrayList<GiftInfoView>();
                itemView.tvGiftTextView = (TextView) convertView.findViewById(R.id.tv_good_gift_text);

                ItemTag tag = new ItemTag();
                tag.type = ItemType.TYPE_PRODUCT_TYPE;
                tag.item = itemView;

                convertView.setTag(tag);
            }

            // The row's own holder, for the callbacks below (itemView is the row bound last).
            final ProductItemView row = itemView;
            try {
                final JSONObject json = mainShoppingJsonArray.getJSONObject(position);
                // Read only to test that the key exists: if it is missing, the catch leaves the
                // views as they were last bound.
                json.getString("type");

                final String img_url = json.getString("img_url");
                final String zhaiyao = json.getString("title");
                final String currentPrice = json.getString("currentPrice");
                final String goodsNum = json.getString("goodsnum");
                // 1商品 2赠品 3 加价购
                final String productId = json.getString("goodsid");
                final String id = json.getString("id");
                final String skuiId = json.getString("skuid");
                final String color_title = json.getString("color_title");
                final String unit_id = json.getString("unit_id");
                String unit_basetitle = json.getString("unit_basetitle");
                final String unit_title = json.getString("unit_title");
                final String color_id = json.getString("color_id");
                String color_basetitle = json.getString("color_basetitle");
                final String package_id = json.getString("package_id");
                final String package_title = json.getString("package_title");
                String package_basetitle = json.getString("package_basetitle");


                int giftCount = 0;
                // Set on every bind so a recycled row follows the current edit mode.
                if (isEdit) {
                    itemView.llDynamicInfoLayout.setVisibility(View.VISIBLE);
                } else {
                    itemView.llDynamicInfoLayout.setVisibility(View.GONE);
                }

                if (giveShoppingHm.containsKey(id)) {
                    JSONArray giveJson = giveShoppingHm.get(id);
                    giftCount += giveJson.length();
                }

                if (saleShoppingHm.containsKey(id)) {
                    JSONArray saleJson = saleShoppingHm.get(id);
                    giftCount += saleJson.length();
                }

                int[] giftLayoutIds = new int[]{R.id.ll_gift1, R.id.ll_gift2, R.id.ll_gift3, R.id.ll_gift4, R.id.ll_gift5};
                int[] giftCheckIds = new int[]{R.id.cb_gift_select1, R.id.cb_gift_select2, R.id.cb_gift_select3, R.id.cb_gift_select4, R.id.cb_gift_select5};
                int[] giftImageIds = new int[]{R.id.iv_gift_info1, R.id.iv_gift_info2, R.id.iv_gift_info3, R.id.iv_gift_info4, R.id.iv_gift_info5};
                int[] giftTextIds = new int[]{R.id.tv_gift_info1, R.id.tv_gift_info2, R.id.tv_gift_info3, R.id.tv_gift_info4, R.id.tv_gift_info5};

                // True when any cart entry, gift or add-on, has this row's id as its parentid.
                if (haveGift(json)) {
                    SpannableStringBuilder giftString = new SpannableStringBuilder(getString(R.string
                            .ConfirmOrderActivity_have_gift));
                    giftString.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.red)), 0, getString
                            (R.string.ConfirmOrderActivity_have_gift).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    // Titles are joined with a newline and tabs after the first one. Example:
                    // gifts A and B give "A", then B on the next line after five tabs.
                    giftString.append(getGiftFromList(json.getString("id")));
                    itemView.tvGoodGiftTextView.setText(giftString);
                    itemView.tvGoodGiftTextView.setVisibility(View.VISIBLE);
                } else {
                    itemView.tvGoodGiftTextView.setVisibility(View.INVISIBLE);
                }

                imageLoader.displayImage(img_url, itemView.ivGoodInfo, options);

                itemView.ivGoodInfo.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        openGoodsDetailActivity(productId);
                    }
                });
                itemView.tvGoodInfo.setText(zhaiyao);
                itemView.et_num.setText(goodsNum);

                // An id of "0" hides the line. Otherwise the base title, followed by the colon
                // string when it is non-empty, is shown in black and the chosen title in red;
                // color and package below follow the same pattern.
                if (unit_id.equals("0")) {
                    itemView.tvGoodSizeTextView.setVisibility(View.GONE);
                } else {
                    itemView.tvGoodSizeTextView.setVisibility(View.VISIBLE);
                    if (unit_basetitle.length() > 0) {
                        unit_basetitle = unit_basetitle + getString(R.string.good_colon);
                    }
                    itemView.tvGoodSizeTextView.setText(Html.fromHtml("<font color=#000000>" + unit_basetitle + "</font>" + " " + "<font color=#ff0000>" + unit_title + "</font>"));
                }
                if (color_id.equals("0")) {
                    itemView.tvGoodColorTextView.setVisibility(View.GONE);
                } else {
                    itemView.tvGoodColorTextView.setVisibility(View.VISIBLE);
                    if (color_basetitle.length() > 0) {
                        color_basetitle = color_basetitle + getString(R.string.good_colon);
                    }
                    itemView.tvGoodColorTextView.setText(Html.fromHtml("<font color=#000000>" + color_basetitle + "</font>" + " " + "<font color=#ff0000>" + color_title + "</font>"));
                }
                if (package_id.equals("0")) {
                    itemView.tvGoodPackage.setVisibility(View.GONE);
                } else {
                    itemView.tvGoodPackage.setVisibility(View.VISIBLE);
                    if (package_basetitle.length() > 0) {
                        package_basetitle = package_basetitle + getString(R.string.good_colon);

                    }
                    itemView.tvGoodPackage.setText(Html.fromHtml("<font color=#000000>" + package_basetitle + "</font>" + " " + "<font color=#ff0000>" + package_title + "</font>"));
                }

                itemView.tvGoodPriceTextView.setText(Html.fromHtml("<font color=#000000>" + getString(R.string.good_prices) + "</font>" + " " + "<font color=#ff0000>" + currentPrice + "</font>"));
                itemView.tvGoodAmountTextView.setText(Html.fromHtml("<font color=#000000>" + getString(R.string.good_amount) + "</font>" + " " + "<font color=#ff0000>" + goodsNum + "</font>"));

                // A gray minus button marks that the quantity cannot go below 1.
                if (goodsNum.equals("1")) {
                    itemView.ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
                } else {
                    itemView.ib_minus.setBackgroundResource(R.drawable.bt_minus_num);
                }

                // This listener is attached before setChecked at the end of binding, so a recycled
                // box whose state changes fires it for this row's id with the value the mark
                // already holds.
                itemView.cbSelect.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Unchecking one row turns select-all off. isAllNotChecked makes the
                        // select-all listener skip, so the other rows keep their marks.
                        if (!isChecked) {
                            isAllNotChecked = true;
                            chChoise.setChecked(false);
                        }

                        // Records the mark, recomputes the total, then lets controlChoise set
                        // select-all when every mark agrees.
                        inputMarkCheckedState(id, isChecked);
                        changeTotalPrice();
                        controlChoise();
                        isAllNotChecked = false;
                    }

                });
                // The click does nothing at a quantity of 1. goodsNum is the quantity when the row
                // was bound; the server answer rebinds the row with the new one.
                itemView.ib_minus.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        int num = Integer.parseInt(goodsNum);
                        if (num > 1) {
                            runModifyPrpductNumTask(productId, "minus", skuiId);
                        }
                    }
                });

                // The watcher added when this row was bound before is replaced, not kept as well.
                itemView.et_num.removeTextChangedListener(row.numWatcher);
                row.numWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // The minus background is updated both before and after each text change,
                        // following whatever et_num holds.
                        changeBtnMinusImage(row.et_num, row.ib_minus);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        changeBtnMinusImage(row.et_num, row.ib_minus);
                    }
                };
                itemView.et_num.addTextChangedListener(row.numWatcher);
                itemView.ib_add.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        runModifyPrpductNumTask(productId, "add", skuiId);

                    }
                });
                itemView.ib_del.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        runClearShopCartByProductIdTask(productId);
                    }
                });
                // Gets the number chosen in the dialog. An empty value, or the same as the current
                // quantity, is ignored. Otherwise the new number shows at once and is sent to the
                // server, which answers with a full reload.
                final Handler changeHandler = new Handler() {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        if (msg.what == MSG_ID_ChangeGoodNum) {
                            if ((msg.obj != null) && (msg.obj.toString().length() > 0)
                                    && !msg.obj.toString().equals(goodsNum)) {
                                row.et_num.setText(msg.obj.toString());
                                runSetPrpductNumTask(productId, msg.obj.toString(), skuiId);
                            }
                        }
                    }
                };
                // A click opens the quantity dialog; the dialog is given this row's handler and
                // its current quantity.
                itemView.et_num.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoodNumberDialog mDialog = new GoodNumberDialog(mContext, changeHandler, "100000",
                                Integer.parseInt(goodsNum), MSG_ID_ChangeGoodNum);
                        mDialog.show();
                    }
                });
                //加载主商品方法中，第一次加载变主商品时，获取第一次默认的chChoiseChecked值，作为markCheckStatue新数据的值
                itemView.cbSelect.setChecked(setMarkCheckedState(id));
            } catch (JSONException e) {
                e.printStackTrace();

            }
            // Holders are gathered in bind order up to the row count; setPriceVisible walks this
            // list.
            if (lstItemView.size() < count) {
                lstItemView.add(itemView);
            }
            return convertView;

        }


        /**
         * 判断该商品是否被设置选中状态
         */
        private boolean setMarkCheckedState(String id) {
            // The stored mark wins; an id with no mark takes the default chChoiseChecked. Example:
            // no mark with chChoiseChecked true shows the row checked.
            return markCheckStatue == null ? chChoiseChecked : (markCheckStatue.containsKey(id) ? markCheckStatue.get
                    (id) : chChoiseChecked);
        }

        /**
         * 取值切换减号的背景
         */
        private void changeBtnMinusImage(EditText et_num, ImageButton ib_minus) {
            // Only an exact text of "1" turns the button gray; any other text, empty included,
            // shows the normal minus.
            if (et_num.getText().toString().equals("1")) {
                ib_minus.setBackgroundResource(R.drawable.bt_minus_num_gray);
            } else {
                ib_minus.setBackgroundResource(R.drawable.bt_minus_num);
            }
        }

        /**
         * 控制选中
         */
        private void controlChoise() {
            // index counts unchecked marks and checkedCount counts checked ones. If all marks are
            // unchecked, select-all goes off; if all are checked, it goes on. Example: {a:true,
            // b:false} gives total 2, with 1 unchecked and 1 checked, so select-all is left as it
            // is. An empty map meets both tests, so it ends up on.
            int index = 0;
            int total = 0;
            int checkedCount = 0;
            Boolean arrKey[] = new Boolean[markCheckStatue.size()];
            Iterator<Entry<String, Boolean>> it = markCheckStatue.entrySet().iterator();
            while (it.hasNext()) {
                total++;
                Entry<String, Boolean> entry = it.next();
                arrKey[index] = entry.getValue();
                if (!arrKey[index]) {
                    index++;
                } else {
                    checkedCount++;
                }
            }
            if (total == index) {
                chChoise.setChecked(false);
                isAllNotChecked = false;
            }
            if (total == checkedCount) {
                chChoise.setChecked(true);
                isAllNotChecked = false;
            }
        }

        /**
         * 转换到详情
         */
        private void openGoodsDetailActivity(String productId) {
            // The row's goods id, not its cart id, is passed as the "id" extra.
            Intent intent = new Intent(mContext, GoodsDetailActivity_.class);
            intent.putExtra("id", productId);
            getActivity().startActivity(intent);
        }

        /**
         * 判断是否有赠品
         */
        private Boolean haveGift(JSONObject jsonObject) {
            // Scans the whole cart, main items included; any JSON error before a match ends the
            // scan with false.
            Boolean result;
            try {
                Log.i("song", "======" + shoppingCartJsonArray);
                for (int i = 0; i < shoppingCartJsonArray.length(); i++) {
                    if (shoppingCartJsonArray.getJSONObject(i).getString("parentid").equals(jsonObject.getString("id"))) {
                        return true;
                    }
                }

                result = false;
            } catch (Exception e) {
                result = false;
            }
            return result;
        }

        /**
         * 获取赠品标题
         */
        private String getGiftFromList(String parentId) {
            // Collects the titles of all cart entries whose parentid is parentId; any exception
            // makes the result null.
            String gift = "";
            try {
                int gNum = 0;
                for (int i = 0; i < shoppingCartJsonArray.length(); i++) {
                    if (shoppingCartJsonArray.getJSONObject(i).getString("parentid").equals(parentId)) {
                        if (gNum == 0) {
                            gift = gift + shoppingCartJsonArray.getJSONObject(i).getString("title");
                        } else {
                            gift = gift + "\n\t\t\t\t\t" + shoppingCartJsonArray.getJSONObject(i).getString("title");
                        }
                        gNum++;
                    }
                }
            } catch (Exception e) {
                gift = null;
            }

            return gift;
        }

        /**
         * 判断类型是否正确
         */
        private boolean isTypeCorrect(View convertView, int type) {

            // False when the view has no tag or a tag of another row type, which makes the caller
            // inflate a new row.
            boolean result = false;

            if ((null != convertView) && (null != convertView.getTag())) {
                ItemTag tag = (ItemTag) convertView.getTag();
                if (tag.type == type) {
                    result = true;
                }
            }
            return result;
        }


    }
}
