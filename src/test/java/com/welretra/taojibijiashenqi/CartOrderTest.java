/*
 * Robolectric tests that drive the signed-in app through AppDriver against the local server. Each
 * test registers a fresh account with newAccount and opens the main screen with launchToMain.
 * Server state is set up either through the screens or by direct POSTs and /stub/ commands. The
 * static helpers at the end open product pages from the home list, add items with chosen specs,
 * find visible list rows by their exact texts, wait for a text, open checkout, set the area
 * spinners and read the pay-result dialog. Most waits go through AppDriver.await, which runs the
 * main looper until its condition holds and fails after 15 seconds.
 */
package com.welretra.taojibijiashenqi;

import static com.welretra.taojibijiashenqi.AppDriver.returnResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.unionpay.UPPayAssistEx;
import com.welretra.taojibijiashenqi.http.HttpConfigs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** Signed in: the cart tab, checkout, delivery addresses, placing and paying an order. */
@RunWith(RobolectricTestRunner.class)
public class CartOrderTest {

    @Test
    public void productsAddedFromTheirPagesAreInTheCartAndEditsChangeTheTotal() {
        final Activity main = AppDriver.launchToMain(AppDriver.newAccount(), "123456");
        ListView home = (ListView) main.findViewById(R.id.mXListView);
        // The two zeros pick position 0 in the phone dialog's first two spec grids. The band is
        // added with no choices, so its spec grids are left as they are.
        addToCart(product(home, "华为 Mate 8 全网通"), 0, 0);
        addToCart(product(home, "华为 荣耀手环 zero"));
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        AppDriver.idle();
        ListView cart = (ListView) main.findViewById(R.id.xListView);
        // The total is the phone's 2999.00 plus the band's 299.00, giving 3298.00. Unticking the
        // band below leaves 2999.00, which confirms the split.
        awaitText(main, R.id.tvPrice, "实付款：¥ 3298.00");
        View mate = row(cart, "华为 Mate 8 全网通"), band = row(cart, "华为 荣耀手环 zero");
        assertTrue(AppDriver.texts(mate).contains("赠品：原装耳机"));
        assertTrue(AppDriver.texts(mate).contains("内存： 32G"));

        // Unticking one row also unticks the select-all box chChoise.
        AppDriver.click(band.findViewById(R.id.cb_select));
        awaitText(main, R.id.tvPrice, "实付款：¥ 2999.00");
        assertFalse(((CheckBox) main.findViewById(R.id.chChoise)).isChecked());
        // The select-all box toggles. The first tap ticks every row, giving 3298.00. The second
        // unticks all, giving 0.00, so paying is then refused with a toast.
        AppDriver.click(main, R.id.chChoise);
        awaitText(main, R.id.tvPrice, "实付款：¥ 3298.00");
        AppDriver.click(main, R.id.chChoise);
        awaitText(main, R.id.tvPrice, "实付款：¥ 0.00");
        AppDriver.click(main, R.id.btn_pay_bill);
        AppDriver.awaitToast("请选择要结算的商品");

        // The right title's action leads to btn_pay_del. With nothing ticked, the delete is
        // refused just as paying was.
        AppDriver.click(main, R.id.tv_right_title);
        awaitText(main, R.id.tvPrice, "实付款：¥ 0.00");
        AppDriver.click(main, R.id.btn_pay_del);
        AppDriver.awaitToast("请选择要删除的商品");
        AppDriver.click(main, R.id.chChoise);
        awaitText(main, R.id.tvPrice, "实付款：¥ 3298.00");
        // Plus adds one phone: 3298.00 + 2999.00 = 6297.00. Minus takes it back to 3298.00.
        AppDriver.click(row(cart, "华为 Mate 8 全网通").findViewById(R.id.ib_add));
        awaitText(main, R.id.tvPrice, "实付款：¥ 6297.00");
        AppDriver.click(row(cart, "华为 Mate 8 全网通").findViewById(R.id.ib_minus));
        awaitText(main, R.id.tvPrice, "实付款：¥ 3298.00");

        // The number typed goes to the row tapped, not to the row drawn last: looked at before the server answers.
        mate = row(cart, "华为 Mate 8 全网通");
        // The quantity field opens a number dialog instead of being edited in place.
        AppDriver.click(mate.findViewById(R.id.et_num));
        Dialog number = AppDriver.latestDialog();
        ((EditText) number.findViewById(R.id.et_num)).setText("3");
        // performClick is called directly rather than through click(), so the main looper is not
        // idled. The server's reload of the list has not yet run when the fields are read.
        number.findViewById(R.id.btn_positive).performClick();
        TextView mateNum = (TextView) mate.findViewById(R.id.et_num);
        TextView bandNum = (TextView) row(cart, "华为 荣耀手环 zero").findViewById(R.id.et_num);
        // Runs one main-looper task at a time, at most 50, until the two quantity fields differ.
        // Each row's own value is then checked before the reload redraws the list.
        for (int i = 0; i < 50 && mateNum.getText().toString().equals(bandNum.getText().toString()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("3", mateNum.getText().toString());
        assertEquals("1", bandNum.getText().toString());
        AppDriver.awaitToast("数量修改成功");
        awaitRow(cart, "数量： 3");
        // The reload cleared the ticks; the total follows the ticked items only.
        assertEquals("实付款：¥ 0.00", ((TextView) main.findViewById(R.id.tvPrice)).getText().toString());
        AppDriver.click(main, R.id.chChoise);
        // Three phones and one band: 3 × 2999.00 + 299.00 = 9296.00.
        awaitText(main, R.id.tvPrice, "实付款：¥ 9296.00");

        AppDriver.click(row(cart, "华为 荣耀手环 zero").findViewById(R.id.ib_del));
        AppDriver.awaitToast("删除成功");
        AppDriver.settle();
        assertNull(row(cart, "华为 荣耀手环 zero"));
        AppDriver.click(main, R.id.chChoise);
        // With the band deleted, ticking all gives 9296.00 − 299.00 = 8997.00.
        awaitText(main, R.id.tvPrice, "实付款：¥ 8997.00");

        AppDriver.click(row(cart, "华为 Mate 8 全网通").findViewById(R.id.iv_good_info));
        // nextIntent reads the intent without starting GoodsDetailActivity_, so only the product
        // id passed to it is checked.
        Intent opened = AppDriver.nextIntent();
        assertTrue(opened.getComponent().getClassName().endsWith("GoodsDetailActivity_"));
        assertEquals("10001", opened.getStringExtra("id"));

        // Every row is still ticked, so the delete empties the cart and ll_null_product appears.
        AppDriver.click(main, R.id.btn_pay_del);
        AppDriver.await("empty cart", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.ll_null_product).getVisibility() == View.VISIBLE;
            }
        });
        // The title tap brings back the pay button, which refuses an empty cart.
        AppDriver.click(main, R.id.tv_right_title);
        AppDriver.click(main, R.id.btn_pay_bill);
        AppDriver.awaitToast("购物车还是空的，快去挑选商品吧");

        // The phone moves up into the band's row when the band goes, and its gift shows there.
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(0);
        AppDriver.idle();
        // The band goes in first this time. The phone then sits below it, in the row the band's
        // deletion frees.
        addToCart(product(home, "华为 荣耀手环 zero"));
        addToCart(product(home, "华为 Mate 8 全网通"), 0, 0);
        tabs.setCurrentTab(2);
        AppDriver.idle();
        cart = (ListView) main.findViewById(R.id.xListView);
        AppDriver.click(awaitRow(cart, "华为 荣耀手环 zero").findViewById(R.id.ib_del));
        AppDriver.awaitToast("删除成功");
        AppDriver.settle();
        assertTrue(AppDriver.texts(row(cart, "华为 Mate 8 全网通")).contains("赠品：原装耳机"));
    }

    @Test
    public void checkoutWithANewAddressAndCashOnDeliveryPlacesAnOrderMyOrdersLists() {
        Activity main = AppDriver.launchToMain(AppDriver.newAccount(), "123456");
        // Puts two of product 10008 straight into the cart on the server. At 299.00 each, the
        // total is 598.00.
        AppDriver.post("/ProductServer/ShopCart/AddToShopCart", "token", token(main), "productId", "10008",
                "skuid", "0", "storeId", "4", "Num", "2");
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        final Activity confirm = checkout(main);
        awaitText(confirm, R.id.tvPrice, "实付款：¥ 598.00");
        AppDriver.click(confirm, R.id.btn_pay_bill);
        // The account has no address yet, so paying is refused.
        AppDriver.awaitToast("请先添加收货地址");

        AppDriver.click(confirm, R.id.tv_receiver_info);
        Activity add = AppDriver.next("AddAddressActivity_");
        AppDriver.type(add, R.id.et_consignee_name, "张三");
        AppDriver.type(add, R.id.et_consignee_phone, "13912345678");
        AppDriver.click(add, R.id.tv_address);
        Dialog area = AppDriver.latestDialog();
        // Positions 3, 2 and 3 of the province, city and county spinners give the area checked on
        // the next line.
        pickArea(area, 3, 2, 3);
        AppDriver.click(area, R.id.btn_confirm);
        assertEquals("广东省 深圳市 南山区", ((TextView) add.findViewById(R.id.tv_address)).getText().toString());
        AppDriver.type(add, R.id.et_consignee_address, "科技园1号");
        AppDriver.click(add, R.id.btn_save);
        AppDriver.awaitToast("添加地址成功");
        returnResult(confirm, add);
        // The receiver line joins province, city and street, leaving out the county.
        assertEquals("张三 13912345678\n广东省深圳市科技园1号", ((TextView) confirm.findViewById(R.id.tv_receiver_info)).getText().toString());

        AppDriver.click(confirm, R.id.btn_pay_bill);
        AppDriver.awaitToast("请选择支付方式");
        AppDriver.click(confirm, R.id.cb_select_point); // no points: the box goes off, paying asks no SMS code
        AppDriver.awaitToast("没有可兑换的积分!");
        AppDriver.click(confirm, R.id.cb_select_arrival);
        AppDriver.click(confirm, R.id.btn_pay_bill);
        // The first six texts of the result dialog hold the outcome, payment note, receiver,
        // phone, full address and amount.
        assertEquals(Arrays.asList("下单成功", "请在收货时向配送人员付款", "张三", "13912345678", "广东省深圳市南山区科技园1号", "￥598.0"),
                payResult().subList(0, 6));
        AppDriver.click(AppDriver.latestDialog(), R.id.btn_tip_dialog_positive);
        // Confirming the result dialog closes the order screen.
        assertTrue(confirm.isFinishing());

        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        AppDriver.idle();
        // The order just placed is waited for in My orders, listed under the product's name.
        AppDriver.click(main, R.id.arrow_myinfo_mybuy);
        final Activity orders = AppDriver.next("OrderActivity_");
        AppDriver.await("my orders", new Callable<Boolean>() {
            public Boolean call() {
                return row((ListView) orders.findViewById(R.id.mXListView), "华为 荣耀手环 zero") != null;
            }
        });
    }

    @Test
    public void paymentsThroughTheStandInsEndUnpaidAndSaySo() throws Exception {
        String phone = AppDriver.newAccount();
        Activity main = AppDriver.launchToMain(phone, "123456");
        String token = token(main);
        // Gives the account 500 points and 3 e-coupons. The checkout box then offers ¥8 off them.
        AppDriver.stub("SetPoints", "phone", phone, "Integral", "500", "ECoupon", "3");
        AppDriver.post("/ProductServer/ShopCart/AddToShopCart", "token", token, "productId", "10004",
                "skuid", "8", "storeId", "3", "Num", "1");
        AppDriver.post("/StoreServer/Store/EditBook", "token", token, "consignee_id", "", "isdefult", "1",
                "receiveUserName", "李四", "receiveUserTel", "13700000000", "provice", "四川省", "city", "成都市",
                "deliveryArea", "武侯区", "deliveryAddress", "天府大道1号");
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        final Activity confirm = checkout(main);
        awaitText(confirm, R.id.tv_receiver_info, "李四 13700000000\n四川省成都市天府大道1号");
        awaitText(confirm, R.id.cb_select_point, "积分500,电子券3  抵￥8");
        AppDriver.click(confirm, R.id.cb_select_point);
        // Ticking the points takes ¥8 off product 10004 (sku 8): 899.00 − 8.00 = 891.00.
        assertEquals("实付款：¥ 891.00", ((TextView) confirm.findViewById(R.id.tvPrice)).getText().toString());
        AppDriver.click(confirm, R.id.cb_select_alipay);
        AppDriver.click(confirm, R.id.btn_pay_bill);
        // Paying with points asks for an SMS code first. A wrong code is refused with a toast, and
        // the dialog is opened again to send a real code.
        Dialog points = AppDriver.latestDialog();
        ((TextView) points.findViewById(R.id.et_smscode)).setText("000000");
        AppDriver.click(points, R.id.btn_positive);
        AppDriver.awaitToast("验证码错误");
        AppDriver.click(confirm, R.id.btn_pay_bill);
        points = AppDriver.latestDialog();
        AppDriver.click(points, R.id.btn_getcode);
        AppDriver.awaitToast("验证码已发送");
        ((TextView) points.findViewById(R.id.et_smscode)).setText(AppDriver.stub("LastSmsCode", "phone", phone).getString("code"));
        AppDriver.click(points, R.id.btn_positive);
        List<String> result = payResult();
        // The Alipay payment ends cancelled, and the order it placed stays in the unpaid list
        // (orderStatus 1).
        assertEquals(Arrays.asList("支付失败", "用户取消"), result.subList(0, 2));
        assertTrue(result.contains("￥891.0"));
        JSONObject order = AppDriver.post("/OrderServer/Order/GainMyOrder", "token", token, "orderStatus", "1")
                .getJSONArray("Data").getJSONObject(0);
        assertEquals("小米 红米Note3", order.getString("product"));
        // The payment's notify address is the server's callback, not the page shown after paying.
        assertTrue(PayTask.getLastOrderInfo(), PayTask.getLastOrderInfo().contains("notify_url=\"http://127.0.0.1:18080/PayServer/Pay/PayCallBack\""));
        AppDriver.click(AppDriver.latestDialog(), R.id.btn_tip_dialog_positive);

        AppDriver.click(confirm, R.id.cb_select_point); // the points are spent; paying again asks no code
        AppDriver.click(confirm, R.id.cb_select_unionpay);
        AppDriver.click(confirm, R.id.btn_pay_bill);
        // UnionPay goes through PayActivity. Its result is handed back to the order screen, which
        // shows the cancelled outcome.
        returnResult(confirm, AppDriver.next("PayActivity"));
        assertEquals(Arrays.asList("支付失败", "支付已取消"), payResult().subList(0, 2));
        // The UnionPay transaction number is the order number from the earlier attempt. The unpaid
        // list still has exactly one order, so the second attempt placed no new one.
        assertEquals(order.getString("orderNo"), UPPayAssistEx.getLastTn());
        assertEquals(1, AppDriver.post("/OrderServer/Order/GainMyOrder", "token", token, "orderStatus", "1")
                .getJSONArray("Data").length());
    }

    @Test
    public void addressesAreManagedFromMyTabAndChosenAtCheckout() {
        Activity main = AppDriver.launchToMain(AppDriver.newAccount(), "123456");
        String token = token(main);
        AppDriver.post("/ProductServer/ShopCart/AddToShopCart", "token", token, "productId", "10008", "skuid", "0",
                "storeId", "4", "Num", "1");
        // Each row holds name, phone, province, district and street. The province is sent as the
        // city too, hence the doubled "北京市北京市" in the list.
        String[][] books = {{"甲", "13700000001", "北京市", "东城区", "长安街1号"}, {"乙", "13700000002", "上海市", "黄浦区", "南京路2号"}};
        for (String[] b : books) {
            AppDriver.post("/StoreServer/Store/EditBook", "token", token, "consignee_id", "", "isdefult", "0",
                    "receiveUserName", b[0], "receiveUserTel", b[1], "provice", b[2], "city", b[2], "deliveryArea", b[3], "deliveryAddress", b[4]);
        }
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(3);
        AppDriver.idle();
        AppDriver.click(main, R.id.arrow_myinfo_receiving_address);
        Activity manage = AppDriver.next("ManageAddressActivity_");
        ListView list = (ListView) manage.findViewById(R.id.mXListView);
        // 甲 is shown as the default, although both books were sent with isdefult 0.
        assertTrue(AppDriver.texts(awaitRow(list, "甲\t\t\t13700000001")).contains("(默认)  北京市北京市东城区长安街1号"));

        // Tapping an address opens it for editing, with its area already set in the form.
        AppDriver.click(row(list, "乙\t\t\t13700000002").findViewById(R.id.ll_address));
        Activity edit = AppDriver.next("AddAddressActivity_");
        assertEquals("上海市 上海市 黄浦区", ((TextView) edit.findViewById(R.id.tv_address)).getText().toString());
        AppDriver.type(edit, R.id.et_consignee_address, "南京路3号");
        AppDriver.click(edit, R.id.btn_save);
        AppDriver.awaitToast("修改地址成功");
        returnResult(manage, edit);
        awaitRow(list, "上海市上海市黄浦区南京路3号");

        // Deleting asks for confirmation in a dialog. After it, the row is gone from the visible
        // list.
        AppDriver.click(row(list, "甲\t\t\t13700000001").findViewById(R.id.tv_delete));
        Dialog sure = AppDriver.latestDialog();
        assertEquals("确认删除本地址吗？", ((TextView) sure.findViewById(R.id.tv_tip_dialog_content)).getText().toString());
        AppDriver.click(sure, R.id.btn_tip_dialog_positive);
        AppDriver.awaitToast("删除成功！");
        assertNull(row(list, "甲\t\t\t13700000001"));

        // Adding one: each check the form has refuses in turn, then it saves.
        AppDriver.click(manage, R.id.add);
        Activity add = AppDriver.next("AddAddressActivity_");
        String[] refusals = {"请输入收货人姓名", "请输入联系电话", "请选择所在地区"};
        int[] fields = {R.id.et_consignee_name, R.id.et_consignee_phone};
        String[] values = {"丙", "13700000003"};
        // Each save shows the next refusal in turn, then fills the field it asked for. The third
        // refusal, for the area, has no field here and is answered by the spinners below.
        for (int i = 0; i < refusals.length; i++) {
            AppDriver.click(add, R.id.btn_save);
            AppDriver.awaitToast(refusals[i]);
            if (i < fields.length) {
                AppDriver.type(add, fields[i], values[i]);
            }
        }
        AppDriver.click(add, R.id.tv_address);
        Dialog area = AppDriver.latestDialog();
        // County position 0 counts as no county and is refused as incomplete. Position 2 is
        // accepted and gives 西城区, as the new row shows.
        pickArea(area, 1, 1, 0);
        AppDriver.click(area, R.id.btn_confirm);
        AppDriver.awaitToast("请选择完整的省、市、区");
        pickArea(area, 1, 1, 2);
        AppDriver.click(area, R.id.btn_confirm);
        AppDriver.click(add, R.id.btn_save);
        AppDriver.awaitToast("请输入详细地址");
        EditText street = (EditText) add.findViewById(R.id.et_consignee_address);
        // The street is filled to 200 characters. Inserting one more leaves the length at 200 and
        // raises the limit toast during the insert, so it is read without waiting.
        street.setText(new String(new char[200]).replace('\0', '路'));
        street.setSelection(200);
        street.getText().insert(200, "号");
        assertEquals(200, street.length());
        assertEquals("输入字数已经是最大限制200字了", ShadowToast.getTextOfLatestToast());
        street.setText("中关村3号");
        AppDriver.click(add, R.id.btn_save);
        AppDriver.awaitToast("添加地址成功");
        returnResult(manage, add);
        awaitRow(list, "北京市北京市西城区中关村3号");
        // Leaving the address list after a deletion returns isDelete true to its caller.
        manage.onBackPressed();
        assertTrue(shadowOf(manage).getResultIntent().getBooleanExtra("isDelete", false));

        tabs.setCurrentTab(2);
        Activity confirm = checkout(main);
        awaitText(confirm, R.id.tv_receiver_info, "乙 13700000002\n上海市上海市南京路3号");
        AppDriver.click(confirm, R.id.tv_receiver_info);
        Activity select = AppDriver.next("SelectAddressActivity_");
        // Choosing 丙 in the selection list returns it to the order screen as the receiver.
        AppDriver.click(awaitRow((ListView) select.findViewById(R.id.mXListView), "丙").findViewById(R.id.ll_address));
        returnResult(confirm, select);
        assertEquals("丙 13700000003\n北京市北京市中关村3号", ((TextView) confirm.findViewById(R.id.tv_receiver_info)).getText().toString());

        // Signed out elsewhere, the list fails to load, and its edit title still opens the addresses.
        AppDriver.post("/StoreServer/StoreSet/ChangePassword", "token", token, "oldPwd", "123456", "newPwd", "123456");
        // After the password change, the selection list's right title still leads to
        // ManageAddressActivity_.
        AppDriver.click(confirm, R.id.tv_receiver_info);
        AppDriver.click(AppDriver.next("SelectAddressActivity_"), R.id.tv_right_title);
        AppDriver.next("ManageAddressActivity_");
    }

    /**
     * Builds each adapter row with getView rather than reading the list's children, so products
     * not laid out are still found. It taps the row's rl_goods and returns the detail page the app
     * starts, or fails if no row has that exact text.
     */
    static Activity product(ListView home, String name) {
        for (int i = 0; i < home.getAdapter().getCount(); i++) {
            View row = home.getAdapter().getView(i, null, home);
            if (AppDriver.texts(row).contains(name)) {
                AppDriver.click(row.findViewById(R.id.rl_goods));
                return AppDriver.next("GoodsDetailActivity_");
            }
        }
        throw new AssertionError("no " + name + " on the home page");
    }

    /**
     * Waits for the product title to load before opening the spec dialog. choices[i] is the
     * position picked in the i-th grid (vc_1 to vc_3), so at most three choices can be given. The
     * page is finished after the success toast, leaving the main screen on top.
     */
    static void addToCart(final Activity page, int... choices) {
        AppDriver.await("product", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) page.findViewById(R.id.tv_header_title)).getText().length() > 0;
            }
        });
        AppDriver.click(page, R.id.btn_cart);
        Dialog choose = AppDriver.latestDialog();
        int[] dims = {R.id.vc_1, R.id.vc_2, R.id.vc_3};
        for (int i = 0; i < choices.length; i++) {
            GridView grid = (GridView) choose.findViewById(dims[i]).findViewById(R.id.gv_goodinfo);
            grid.performItemClick(null, choices[i], choices[i]);
            AppDriver.idle();
        }
        AppDriver.click(choose, R.id.btn_ok);
        AppDriver.awaitToast("加入购物车成功");
        page.finish();
    }

    /**
     * Only the list's laid-out children are searched, and a text must equal one whole visible
     * text. Returns null when no row matches, which the tests use to check a row is gone.
     */
    static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Compares the whole text of the view with the given text, waiting until they are equal.
     */
    static void awaitText(final Activity activity, final int id, final String text) {
        AppDriver.await(text, new Callable<Boolean>() {
            public Boolean call() {
                return text.equals(((TextView) activity.findViewById(id)).getText().toString());
            }
        });
    }

    static String token(Activity activity) {
        return HttpConfigs.getToken(activity);
    }

    /**
     * Waits until the cart total no longer ends in " 0.00", so it has loaded with items ticked.
     * Then it taps pay and starts ConfirmOrderActivity_.
     */
    static Activity checkout(final Activity main) {
        AppDriver.await("cart", new Callable<Boolean>() {
            public Boolean call() {
                return !((TextView) main.findViewById(R.id.tvPrice)).getText().toString().endsWith(" 0.00");
            }
        });
        AppDriver.click(main, R.id.btn_pay_bill);
        return AppDriver.next("ConfirmOrderActivity_");
    }

    /**
     * Idles after each selection so the spinner's listener runs before the next spinner is set.
     */
    static void pickArea(Dialog area, int province, int city, int county) {
        int[] ids = {R.id.sp_province, R.id.sp_city, R.id.sp_county};
        int[] picks = {province, city, county};
        for (int i = 0; i < 3; i++) {
            ((Spinner) area.findViewById(ids[i])).setSelection(picks[i]);
            AppDriver.idle();
        }
    }

    /**
     * Waits for a showing dialog that has tvContent1, the layout of the pay result. It returns
     * that dialog's visible texts in order.
     */
    static List<String> payResult() {
        AppDriver.await("pay result", new Callable<Boolean>() {
            public Boolean call() {
                Dialog d = AppDriver.latestDialog();
                return d != null && d.isShowing() && d.findViewById(R.id.tvContent1) != null;
            }
        });
        return AppDriver.texts(AppDriver.latestDialog().getWindow().getDecorView());
    }

    /**
     * Returns the matching row once it appears, so callers can click inside it. It fails if the
     * row has not appeared within the wait.
     */
    static View awaitRow(final ListView list, final String text) {
        AppDriver.await(text, new Callable<Boolean>() {
            public Boolean call() {
                return row(list, text) != null;
            }
        });
        return row(list, text);
    }
}
