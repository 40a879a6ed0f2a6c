/*
 * Exercises the order lists, order details, payment, closing, shipping, refund and review screens
 * for a new signed-in account, with native graphics so pictures are real bitmaps. Orders are
 * created and moved between states by posting to the server directly, with call adding the session
 * token. The ShipOrder stub ships a given order, so each test starts its screens from a known
 * server state. Helpers open a list from a My tab shortcut and wait for its row count, open the
 * first row's details, lay screens out at 1080 by 5000 so their child views exist and can be
 * tapped, and hand image paths back as the picker's result. Server queries (orders, reviews) then
 * check what the screens sent.
 */
package com.welretra.taojibijiashenqi;

import static com.welretra.taojibijiashenqi.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.activity.ActOrderInfo;
import com.welretra.taojibijiashenqi.activity.CommentActivity_;
import com.welretra.taojibijiashenqi.dialog.PayDialog;
import com.welretra.taojibijiashenqi.http.HttpConfigs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

/** My orders (J29-J37, U3, U6), signed in, from the My tab; orders are placed on the server as the checkout would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyOrdersTest {

    /**
     * Set in signIn; call reads the token from it.
     */
    private Activity main;

    @Before
    public void signIn() {
        // A new account per test keeps other tests' orders out of the list counts.
        main = AppDriver.launchToMain(AppDriver.newAccount(), "123456");
        // The home tab's banner reply must come before the tab is left (its handler needs the tab's list).
        AppDriver.await("the banner", () -> ((ViewPager) main.findViewById(R.id.daimajia_slider_viewpager)).getAdapter().getCount() > 0);
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(3);
        // Lets tab 3, the My tab, attach before tests tap its shortcuts.
        AppDriver.idle();
    }

    /** Places an order of one phone (Alipay 14 leaves it unpaid, cash 100 makes it paid); returns its number. */
    private String order(int payment) throws Exception {
        // One unit of product 10004, sku 8, at 899.00 from store 3; the delivery details reappear
        // in the detail and refund assertions.
        String data = "{\"orderProduct\":[{\"productid\":10004,\"skuid\":8,\"unitprice\":\"899.00\",\"quantum\":1,\"storeid\":3}],"
                + "\"payContactName\":\"x\",\"payContactTel\":\"x\",\"leaveMessage\":\"\",\"invoice\":\"\",\"deliveryInfo\":"
                + "{\"ReceiveUserName\":\"张三\",\"ReceiveUserTel\":\"13900000001\",\"Provice\":\"广东省\",\"City\":\"深圳市\","
                + "\"DeliveryArea\":\"福田区\",\"DeliveryAddress\":\"深南大道1号\",\"DeliveryZip\":\"518000\"},\"payment\":" + payment + "}";
        // The order number comes back as Data.payOrdeNo.
        return call("/OrderServer/Order/CommitOrder", "orderdata", data).getJSONObject("Data").getString("payOrdeNo");
    }

    /** A completed order (paid on delivery, shipped by the server, received); returns its number. */
    private String received() throws Exception {
        // Payment 100 is paid, the stub ships it, then receipt is confirmed for the sub-order
        // numbered as the order plus "01", e.g. "12345" gives "1234501".
        String no = order(100);
        AppDriver.stub("ShipOrder", "orderNo", no);
        call("/OrderServer/OrderFlow/ConfirmReceipt", "suborderno", no + "01");
        return no;
    }

    private JSONObject call(String path, String... form) {
        // Copied into an ArrayList because Arrays.asList is fixed-size; the token pair goes last.
        List<String> all = new ArrayList<String>(Arrays.asList(form));
        all.addAll(Arrays.asList("token", HttpConfigs.getToken(main)));
        return AppDriver.post(path, all.toArray(new String[0]));
    }

    private JSONArray orders(int status) throws Exception {
        // orderStatus as these tests use it: 0 all, 1 unpaid, 2 paid and waiting to ship, 4
        // completed, 5 refunds; one page of at most 15.
        return call("/OrderServer/Order/GainMyOrder", "orderStatus", "" + status, "pageindex", "1", "pagesize", "15")
                .getJSONArray("Data");
    }

    private static JSONArray reviews(String text) throws Exception {
        // Fetches up to 100 reviews of product 10004 and keeps those whose question equals the
        // text; the nanoTime in each test's words lets it find only its own review.
        JSONArray all = AppDriver.post("/ProductServer/Comments/GetFaqListByArticleId", "articleId", "10004",
                "pageindex", "1", "pagesize", "100").getJSONArray("Data");
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (text.equals(all.getJSONObject(i).getString("question"))) {
                out.put(all.getJSONObject(i));
            }
        }
        return out;
    }

    /** Taps a shortcut of the My tab and waits until its list holds that many orders. */
    private Activity openList(int button, int rows) {
        AppDriver.click(main, button);
        Activity list = AppDriver.next("OrderActivity_");
        // rows is both the parameter and the helper method; the wait compares the list's order
        // count with the parameter.
        AppDriver.await(rows + " orders", () -> rows(list) == rows);
        return layout(list);
    }

    private static int rows(Activity list) {
        ListView view = (ListView) list.findViewById(R.id.mXListView);
        // Adapter items minus header and footer rows, i.e. the orders shown.
        return view.getAdapter().getCount() - view.getHeaderViewsCount() - view.getFooterViewsCount();
    }

    /** Taps the list's first order and waits for its details. */
    private static Activity openFirst(Activity list) {
        ListView view = (ListView) list.findViewById(R.id.mXListView);
        // Child and position 1, because index 0 is the list's header.
        view.performItemClick(view.getChildAt(1), 1, 0);
        Activity info = AppDriver.next("ActOrderInfo");
        // order_num reads "订单编号：" plus the number, so more than 5 characters means the number has
        // arrived.
        AppDriver.await("the order's details", () -> text(info, R.id.order_num).length() > 5);
        return layout(info);
    }

    /** Lays out a screen's views as a frame would (an activity or a dialog). */
    private static <T> T layout(T screen) {
        // Dialogs and activities are both reached through their window's decor view.
        View root = (screen instanceof Dialog ? ((Dialog) screen).getWindow() : ((Activity) screen).getWindow()).getDecorView();
        // Exactly 1080 wide and 5000 tall, so the list lays out its rows and getChildAt returns
        // views to tap.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 5000);
        return screen;
    }

    private static Dialog awaitDialog(Class<? extends Dialog> type) {
        // The wait needs the latest dialog to be an instance of the given type.
        AppDriver.await("a " + type.getSimpleName(), () -> type.isInstance(AppDriver.latestDialog()));
        return AppDriver.latestDialog();
    }

    /** A file on the device; a picture unless it is given other bytes. */
    private static String file(String name, byte[] bytes) throws Exception {
        File file = new File(AppDriver.app().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        if (bytes == null) {
            // Without bytes the file is a 40 by 30 PNG.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        } else {
            out.write(bytes);
        }
        out.close();
        return file.getPath();
    }

    /** Taps the grid's "add picture" cell and hands the picker's result back (BaseSelectActivity). */
    private static void pick(Activity screen, String... paths) {
        GridView grid = (GridView) layout(screen).findViewById(R.id.select_grid);
        // The last grid cell is the add-picture cell, at getCount() - 1.
        grid.performItemClick(grid.getChildAt(grid.getCount() - 1), grid.getCount() - 1, 0);
        Intent picker = AppDriver.nextIntent();
        assertTrue(picker.getComponent().getClassName().endsWith("ImageSelectActivity"));
        // The paths go under "select_result", as the picker returns them.
        Intent result = new Intent().putStringArrayListExtra("select_result", new ArrayList<String>(Arrays.asList(paths)));
        // Delivers the result to the screen as if the picker finished with RESULT_OK.
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, result);
    }

    private static void choose(Dialog dialog, int spinner, int position) {
        ((Spinner) layout(dialog).findViewById(spinner)).setSelection(position);
        // Lets the selection listener fill the next spinner, then lays out again so its new items
        // exist.
        AppDriver.idle();
        layout(dialog);
    }

    @Test
    public void eachListShowsItsOrdersWithTheirButtons() throws Exception {
        // Three orders: one unpaid, one paid and shipped by the stub, one paid and not shipped,
        // giving counts 3, 1, 1, 1, 0, 0.
        order(14);
        AppDriver.stub("ShipOrder", "orderNo", order(100));
        order(100);
        int[] buttons = {R.id.arrow_myinfo_mybuy, R.id.waitPay, R.id.waitShipments, R.id.alreadyShipments,
                R.id.alreadyComplete, R.id.refund};
        String[] titles = {"全部订单", "待付款", "待发货", "待收货", "已完成", "退款/售后"};
        int[] counts = {3, 1, 1, 1, 0, 0};
        String[] actions = {"", "关闭订单付款", "提醒发货", "查看物流确认收货", "", ""};
        int[] ids = {R.id.btn_close, R.id.btn_pay, R.id.btn_urged, R.id.btn_express, R.id.btn_confirm, R.id.btn_refund};
        for (int i = 0; i < buttons.length; i++) {
            Activity list = openList(buttons[i], counts[i]);
            assertEquals(titles[i], text(list, R.id.tv_top_title));
            String shown = "";
            // Joins the texts of the visible action buttons in ids order; for the unpaid list that
            // is "关闭订单" then "付款".
            for (int id : ids) {
                View button = list.findViewById(id);
                shown += button != null && button.getVisibility() == View.VISIBLE ? text(list, id) : "";
            }
            assertEquals(titles[i], actions[i], shown);
            // The empty view shows only when the list has no orders.
            assertEquals(counts[i] == 0 ? View.VISIBLE : View.GONE, list.findViewById(R.id.empty_view).getVisibility());
        }
    }

    @Test
    public void aLongListLoadsTheNextPageOnTheFootersTap() throws Exception {
        List<String> placed = new ArrayList<String>();
        // 16 unpaid orders, one more than the page size of 15, so the list first shows 15.
        for (int i = 0; i < 16; i++) {
            placed.add(order(14));
        }
        Activity list = openList(R.id.waitPay, 15);
        ListView view = (ListView) list.findViewById(R.id.mXListView);
        // The last child is the footer, whose tap loads the next page.
        AppDriver.click(view.getChildAt(view.getChildCount() - 1));
        AppDriver.await("the second page", () -> rows(list) == 16);
        for (String no : placed) {
            call("/OrderServer/Order/CloseOrder", "orderno", no);
        }
    }

    @Test
    public void unpaidOrderPaysByCashAfterAlipayAndUnionPayAnswerUnpaid() throws Exception {
        String no = order(14);
        Activity list = openList(R.id.waitPay, 1);
        // The pay button opens a dialog for choosing how to pay.
        AppDriver.click(list, R.id.btn_pay);
        AppDriver.click(AppDriver.latestDialog(), R.id.btn_alipay);
        // The Alipay choice ends in a failure dialog reporting a user cancel.
        Dialog result = awaitDialog(PayDialog.class);
        assertEquals("支付失败 用户取消", text(result, R.id.tvContent1) + " " + text(result, R.id.tvContent2));
        AppDriver.click(result, R.id.btn_tip_dialog_positive);

        AppDriver.click(list, R.id.btn_pay);
        AppDriver.click(AppDriver.latestDialog(), R.id.btn_unionpay);
        // The UnionPay plugin screen gets the order number as "tn".
        Activity plugin = AppDriver.next("PayActivity");
        assertEquals(no, plugin.getIntent().getStringExtra("tn"));
        // Forwards the plugin screen's result to the list, which shows the outcome.
        shadowOf(list).receiveResult(plugin.getIntent(), shadowOf(plugin).getResultCode(), shadowOf(plugin).getResultIntent());
        result = AppDriver.latestDialog();
        assertEquals("支付失败 支付已取消", text(result, R.id.tvContent1) + " " + text(result, R.id.tvContent2));
        AppDriver.click(result, R.id.btn_tip_dialog_positive);
        // After both failed attempts the order is still unpaid on the server.
        assertEquals(1, orders(1).length());

        AppDriver.click(list, R.id.btn_pay);
        AppDriver.click(AppDriver.latestDialog(), R.id.btn_xianjin);
        result = awaitDialog(PayDialog.class);
        assertEquals("下单成功 " + no, text(result, R.id.tvContent1) + " " + text(result, R.id.tvOrderNo));
        // Paid in cash, the order leaves the unpaid list and the server lists it as paid.
        assertEquals(0, rows(list));
        assertEquals(no, orders(2).getJSONObject(0).getString("orderNo"));
        // "查看订单" opens the order's details with the pay number, which is the order number.
        AppDriver.click(result, R.id.btn_tip_dialog_negative);
        Activity info = AppDriver.next("ActOrderInfo");
        AppDriver.await("the order", () -> text(info, R.id.order_num).endsWith(no));
    }

    @Test
    public void closingAnUnpaidOrderAsksFirst() throws Exception {
        order(14);
        Activity list = openList(R.id.waitPay, 1);
        AppDriver.click(list, R.id.btn_close);
        // Closing first asks for confirmation.
        assertEquals("确认关闭当前订单吗？", text(AppDriver.latestDialog(), R.id.tv_tip_dialog_content));
        AppDriver.click(AppDriver.latestDialog(), R.id.btn_tip_dialog_positive);
        AppDriver.awaitToast("关闭订单成功！");
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_view).getVisibility());
        assertEquals(0, orders(1).length());
        // A closed order stays in the status 0 list, named "已关闭".
        assertEquals("已关闭", orders(0).getJSONObject(0).getString("orderStatusName"));
    }

    @Test
    public void urgingAPaidOrder() throws Exception {
        order(100);
        AppDriver.click(openList(R.id.waitShipments, 1), R.id.btn_urged);
        AppDriver.awaitToast("催发货成功！");
    }

    @Test
    public void shippedOrderShowsItsLogistics() throws Exception {
        String no = order(100);
        // The stub ships the order so it appears in the shipped list.
        AppDriver.stub("ShipOrder", "orderNo", no);
        AppDriver.click(openList(R.id.alreadyShipments, 1), R.id.btn_express);
        Activity web = AppDriver.next("WebActivity_");
        assertEquals("订单物流", text(web, R.id.tv_top_title));
        // Reads the whole logistics page: the \A delimiter makes next() return the entire stream.
        String page = new Scanner(new URL(web.getIntent().getStringExtra("url")).openStream(), "UTF-8").useDelimiter("\\A").next();
        assertTrue(page, page.contains("快递单号：SF") && page.contains(no));
    }

    @Test
    public void confirmingReceiptMovesTheOrderToCompleted() throws Exception {
        // The stub ships the order; confirming receipt moves it to the completed list, where the
        // refund button shows.
        AppDriver.stub("ShipOrder", "orderNo", order(100));
        Activity list = openList(R.id.alreadyShipments, 1);
        AppDriver.click(list, R.id.btn_confirm);
        AppDriver.awaitToast("确认收货成功！");
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.VISIBLE, openList(R.id.alreadyComplete, 1).findViewById(R.id.btn_refund).getVisibility());
    }

    @Test
    public void refundWithPhotosMovesTheOrderToRefundsAndRefusesAnIncompleteForm() throws Exception {
        String no = received();
        Activity list = openList(R.id.alreadyComplete, 1);
        AppDriver.click(list, R.id.btn_refund);
        Activity refund = AppDriver.next("ActRefund_");
        assertEquals("申请退款", text(refund, R.id.tv_top_title));
        assertEquals(no, text(refund, R.id.tev_refund_orderno));
        // Prefilled with the delivery phone of the order.
        assertEquals("13900000001", text(refund, R.id.tev_refund_login_phone));
        AppDriver.type(refund, R.id.tev_refund_common_name, "张三");
        AppDriver.type(refund, R.id.tev_refund_bank_card, "6222000011112222");
        AppDriver.type(refund, R.id.tev_refund_bank_branch, "工商银行福田支行");
        AppDriver.type(refund, R.id.tev_refund_express_no, "SF2000000001");
        // The address field opens the area dialog on a touch down, not a click.
        refund.findViewById(R.id.tev_refund_address).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Dialog area = AppDriver.latestDialog();
        // Province and city alone are refused with a toast; adding county index 2 gives "北京市 北京市
        // 西城区".
        choose(area, R.id.sp_province, 1);
        choose(area, R.id.sp_city, 1);
        AppDriver.click(area, R.id.btn_confirm);
        AppDriver.awaitToast("请选择完整的省、市、区");
        choose(area, R.id.sp_county, 2);
        AppDriver.click(area, R.id.btn_confirm);
        assertEquals("北京市 北京市 西城区", text(refund, R.id.tev_refund_address));
        AppDriver.click(refund, R.id.btn_submit);
        // The reason is still empty, so the form is refused.
        AppDriver.awaitToast("亲，信息填写不完整，请正确填写哦~");

        AppDriver.type(refund, R.id.tev_refund_reasons, "屏幕有坏点");
        // Two pictures are attached before submitting.
        pick(refund, file("a.png", null), file("b.png", null));
        AppDriver.click(refund, R.id.btn_submit);
        AppDriver.awaitToast("退款申请已提交，请等待审核");
        assertTrue(refund.isFinishing());
        // Forwards the refund screen's result to the list, which then drops the order.
        shadowOf(list).receiveResult(refund.getIntent(), shadowOf(refund).getResultCode(), shadowOf(refund).getResultIntent());
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_view).getVisibility());
        openList(R.id.refund, 1);
        // The refund record is kept on the order in the status 5 list.
        JSONObject record = orders(5).getJSONObject(0).getJSONObject("refund");
        assertEquals("屏幕有坏点", record.getString("drawback_reason"));
        assertEquals("西城区", record.getString("area"));
        String[] pictures = record.getString("goodsPic").split(",");
        assertEquals(2, pictures.length);
        for (String picture : pictures) {
            assertEquals(200, ((HttpURLConnection) new URL("http://127.0.0.1:18080" + picture).openConnection()).getResponseCode());
        }
    }

    @Test
    public void tappingAnOrderShowsItsDetails() throws Exception {
        String no = order(14);
        Activity info = openFirst(openList(R.id.arrow_myinfo_mybuy, 1));
        // pay_state shows the title of the list the details were opened from.
        assertEquals("全部订单", text(info, R.id.pay_state));
        assertEquals("订单编号：" + no, text(info, R.id.order_num));
        assertEquals("收货人：张三", text(info, R.id.recipients));
        assertEquals("广东省深圳市福田区深南大道1号", text(info, R.id.order_address));
        assertEquals("买家未留言", text(info, R.id.commet_txt));
        assertEquals("实付款：¥899.00", text(info, R.id.total_price));
        assertEquals("小米 红米Note3", text(info, R.id.title));
        // An unpaid order has no review button.
        assertEquals(View.GONE, info.findViewById(R.id.btn_appraise).getVisibility());
    }

    /** Opens the review form of a completed order's product (its details' "评价") and waits for the tags. */
    private Activity reviewForm() throws Exception {
        // A completed order, opened from the completed list, offers the review button.
        received();
        Activity info = openFirst(openList(R.id.alreadyComplete, 1));
        AppDriver.click(info, R.id.btn_appraise);
        Activity form = AppDriver.next("ActSendExper");
        // The tags load after the form opens, so they are awaited.
        AppDriver.await("the tags", () -> ((ViewGroup) form.findViewById(R.id.calling)).getChildCount() > 0);
        assertEquals("小米 红米Note3", text(form, R.id.product_name));
        return form;
    }

    @Test
    public void reviewingAProductOfACompletedOrderPostsItToItsReviews() throws Exception {
        Activity form = reviewForm();
        AppDriver.click(form, R.id.submit);
        // Checks run in order: tag, then content, then rating, each with its own toast.
        AppDriver.awaitToast("请选择一个标签！");
        AppDriver.click(((ViewGroup) form.findViewById(R.id.calling)).getChildAt(0));
        AppDriver.click(form, R.id.submit);
        AppDriver.awaitToast("请输入心得内容！");
        String words = "用了一周很流畅 " + System.nanoTime();
        AppDriver.type(form, R.id.exper_content, words);
        AppDriver.click(form, R.id.submit);
        AppDriver.awaitToast("评价等级需大于零！");
        // The fifth star, child 4, gives score 5.
        AppDriver.click(((ViewGroup) form.findViewById(R.id.rating_bar)).getChildAt(4));
        pick(form, file("c.png", null));
        AppDriver.click(form, R.id.submit);
        AppDriver.awaitToast("发表评论成功！");
        assertTrue(form.isFinishing());
        JSONObject review = reviews(words).getJSONObject(0);
        assertEquals(5, review.getInt("score"));
        // The first tag is "外观漂亮".
        assertEquals("外观漂亮", review.getString("tags"));
        assertTrue(review.getString("images").startsWith("/upload/"));
    }

    @Test
    public void aPhotoThatFailsToUploadLetsTheReviewBePostedOnceWithoutPhotos() throws Exception {
        Activity form = reviewForm();
        AppDriver.click(((ViewGroup) form.findViewById(R.id.calling)).getChildAt(0));
        String words = "外观漂亮 " + System.nanoTime();
        AppDriver.type(form, R.id.exper_content, words);
        AppDriver.click(((ViewGroup) form.findViewById(R.id.rating_bar)).getChildAt(3));
        // The second file is not a picture, so its upload fails; the dialog's negative button
        // posts the review without photos.
        pick(form, file("d.png", null), file("broken.png", "not a picture".getBytes("UTF-8")));
        AppDriver.click(form, R.id.submit);
        AppDriver.click(((AlertDialog) awaitDialog(AlertDialog.class)).getButton(AlertDialog.BUTTON_NEGATIVE));
        AppDriver.awaitToast("发表评论成功！");
        // Waits so that a second post would have arrived before counting exactly one.
        Thread.sleep(500);
        AppDriver.idle();
        JSONArray posted = reviews(words);
        assertEquals(1, posted.length());
        assertEquals("", posted.getJSONObject(0).getString("images"));
    }

    @Test
    public void ratingAnOrderStartedWithItsJson() throws Exception {
        received();
        // The rating screen is started with an order's JSON from the completed list.
        Intent intent = new Intent(AppDriver.app(), CommentActivity_.class).putExtra("string", orders(4).getJSONObject(0).toString());
        Activity rate = AppDriver.start(intent);
        assertEquals("商品评价", text(rate, R.id.tv_top_title));
        assertEquals("小米 红米Note3", text(rate, R.id.title));
        AppDriver.click(rate, R.id.submit_btn);
        AppDriver.awaitToast("评论内容未填写");
        String words = "送货很快 " + System.nanoTime();
        AppDriver.type(rate, R.id.appraise_content, words);
        // The counter shows 500 minus the typed length.
        assertEquals("还可以输入" + (500 - words.length()) + "个字符。", text(rate, R.id.edit_count));
        for (int bar : new int[]{R.id.speed_rating, R.id.quality_rating, R.id.attitude_rating}) {
            // Quality gets child 3 (4 stars), speed and attitude child 4 (5 stars), matching score
            // 4 and expressscore 5.
            AppDriver.click(((ViewGroup) rate.findViewById(bar)).getChildAt(bar == R.id.quality_rating ? 3 : 4));
        }
        pick(rate, file("e.png", null));
        AppDriver.click(rate, R.id.submit_btn);
        AppDriver.awaitToast("评价成功");
        assertTrue(rate.isFinishing());
        JSONObject review = reviews(words).getJSONObject(0);
        assertEquals(4, review.getInt("score"));
        assertEquals(5, review.getInt("expressscore"));
        assertTrue(review.getString("images").startsWith("/upload/"));
    }

    @Test
    public void orderDetailsStartedWithTheOrdersJson() throws Exception {
        String no = received();
        // The details screen can also start from an order's JSON and a status name; a completed
        // order shows the review button.
        Intent intent = new Intent(AppDriver.app(), ActOrderInfo.class).putExtra("orderStatusName", "已完成")
                .putExtra("order_info", call("/OrderServer/Order/GainOrder", "orderNo", no).toString());
        Activity info = layout(AppDriver.start(intent));
        assertEquals("订单编号：" + no, text(info, R.id.order_num));
        assertEquals("已完成", text(info, R.id.pay_state));
        assertEquals("小米 红米Note3", text(info, R.id.title));
        assertEquals(View.VISIBLE, info.findViewById(R.id.btn_appraise).getVisibility());
    }
}
