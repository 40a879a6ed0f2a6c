/*
 * Robolectric tests drive the product detail screen the way a user would. Each test signs in or
 * stays signed out, finds the product's row in the Home feed, taps it and waits until the detail
 * screen shows a title. It then taps views and checks the intents started, the toasts and the
 * dialogs against product data served through AppDriver. The open, started, startNow and pick
 * helpers are shared by the tests. Two pieces of state cross method boundaries: the main field,
 * set by each open call, and the stub.location system property, which one test sets and the @After
 * method clears.
 */
package com.welretra.taojibijiashenqi;

import static com.welretra.taojibijiashenqi.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.wechat.friends.Wechat;

/** The product page (J15-J24), opened from the Home feed as a user would. */
@RunWith(RobolectricTestRunner.class)
public class GoodsDetailTest {

    /**
     * Main screen from the most recent open call; the cart test reads it to switch tabs, so open
     * must run before it is used.
     */
    private FragmentActivity main;

    /**
     * Runs after every test so that a location override set by the navigation test does not leak
     * into later tests.
     */
    @After
    public void clearLocation() {
        System.clearProperty("stub.location");
    }

    /** Signs in (user null: signed out), taps the product's row in the Home feed, waits for its details. */
    private Activity open(String user, final String productId) {
        // Stores the launched main screen in the field so that tests can later reach its other
        // tabs.
        main = (FragmentActivity) AppDriver.launchToMain(user, "123456");
        final ListView list = (ListView) main.findViewById(R.id.mXListView);
        // One-element holder, because the anonymous Callable can only capture final locals; it
        // carries the found row out of the check.
        final View[] row = new View[1];
        // The check inflates a fresh view for each feed position and returns false while the
        // product's row is not yet in the adapter.
        AppDriver.await("the Home row of " + productId, new Callable<Boolean>() {
            public Boolean call() {
                Adapter adapter = list.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    // Passing null as convertView inflates a new row each time. The null checks
                    // skip rows whose layout has no rl_goods child.
                    View view = adapter.getView(i, null, list);
                    View goods = view == null ? null : view.findViewById(R.id.rl_goods);
                    // The product id sits in the view's tag under the getJsonKey1 key. Calling
                    // equals on productId avoids a failure when a row has no tag.
                    if (goods != null && productId.equals(goods.getTag(R.string.getJsonKey1))) {
                        row[0] = goods;
                        return true;
                    }
                }
                return false;
            }
        });
        // Clicks the rl_goods view itself, whose own listener opens the detail screen, rather than
        // performing a list item click.
        AppDriver.click(row[0]);
        final Activity detail = AppDriver.next("GoodsDetailActivity_");
        AppDriver.await("details of " + productId, new Callable<Boolean>() {
            public Boolean call() {
                // Details count as loaded once the header title is non-empty.
                return text(detail, R.id.tv_header_title).length() > 0;
            }
        });
        return detail;
    }

    /**
     * Fails with a message when no activity was started, so callers can use the returned intent
     * without a null check.
     */
    private static Intent started() {
        Intent intent = AppDriver.nextIntent();
        assertNotNull("an activity is started", intent);
        return intent;
    }

    @Test
    public void productShowsItsDetailsAndRelatedProductsOpen() {
        Activity detail = open(null, "10001");
        assertEquals("华为 Mate 8 全网通", text(detail, R.id.tv_header_title));
        assertEquals("￥2999.00", text(detail, R.id.tv_header_price));
        CharSequence old = ((TextView) detail.findViewById(R.id.tv_header_oldprice)).getText();
        assertEquals("原价:￥3699.00", old.toString());
        // The old price must be a Spanned carrying exactly one strikethrough span, found by
        // scanning the whole text.
        assertEquals(1, ((Spanned) old).getSpans(0, old.length(), StrikethroughSpan.class).length);
        assertEquals("库存:35", text(detail, R.id.tv_header_stock));
        assertEquals("已售:128", text(detail, R.id.tv_header_sold));
        assertEquals("分红50.00", text(detail, R.id.tv_header_rebate));
        assertEquals("赠品:原装耳机", text(detail, R.id.tv_gift));
        // Checks only the drawable's type, not the picture it holds.
        assertTrue(((ImageView) detail.findViewById(R.id.iv_code)).getDrawable() instanceof BitmapDrawable);
        ViewPager slides = (ViewPager) detail.findViewById(R.id.daimajia_slider_viewpager);
        assertEquals(2, slides.getAdapter().getCount());

        // A slide opens the product's page.
        AppDriver.click(slides.getChildAt(0));
        Intent web = started();
        assertTrue(web.getComponent().getClassName().endsWith("WebActivity_"));
        assertEquals("http://127.0.0.1:18080/web/product/10001.html", web.getStringExtra("url"));

        // Related products of the same brand, two to a row; a tile opens that product.
        ViewGroup related = (ViewGroup) detail.findViewById(R.id.ll_goods_related);
        // Index 1 skips the first child of the related container. The left tile of that row
        // carries its product id as its tag.
        View tile = related.getChildAt(1).findViewById(R.id.rv_good_related_left);
        assertEquals("10002", tile.getTag());
        AppDriver.click(tile);
        Intent other = started();
        assertTrue(other.getComponent().getClassName().endsWith("GoodsDetailActivity_"));
        // The related product's page is reopened with the same detail activity, keyed by the id
        // extra.
        assertEquals("10002", other.getStringExtra("id"));
    }

    @Test
    public void likeCountsOnceAndTheServerRefusesASecondLike() {
        // A fresh account, so the first like on this product succeeds.
        String user = AppDriver.newAccount();
        Activity detail = open(user, "10004");
        // Drops the two-character label before the count. For example, "喜欢7" parses to 7, and the
        // expected text after the like is "喜欢8".
        int before = Integer.parseInt(text(detail, R.id.tv_header_praisnum).substring(2));
        AppDriver.click(detail, R.id.ll_goodpraise);
        AppDriver.awaitToast("点赞成功");
        assertEquals("喜欢" + (before + 1), text(detail, R.id.tv_header_praisnum));
        AppDriver.click(detail, R.id.ll_goodpraise);
        // The second tap is refused at once on the same screen, so the toast is read without
        // waiting; compare the awaited server refusal after reopening.
        assertEquals("您已为该商品成功点过赞!", ShadowToast.getTextOfLatestToast());

        // Back on the page later, the server remembers the like.
        detail = open(user, "10004");
        assertEquals("喜欢" + (before + 1), text(detail, R.id.tv_header_praisnum));
        AppDriver.click(detail, R.id.ll_goodpraise);
        AppDriver.awaitToast("您已经赞过了");

        // A related product's page tapped at once: its reviews and its store's address do nothing
        // before its details arrive.
        AppDriver.click(((ViewGroup) detail.findViewById(R.id.ll_goods_related)).getChildAt(1).findViewById(R.id.rv_good_related_left));
        // Builds the related product's screen directly from the started intent, so the clicks
        // below run before any reply arrives.
        final org.robolectric.android.controller.ActivityController<?> related = startNow(started());
        // These two taps only need to not fail while the screen has no product details yet.
        related.get().findViewById(R.id.ll_good_comment).performClick();
        related.get().findViewById(R.id.ll_address).performClick();
        // Makes the window visible only after the early taps. The tile on 10004's page leads to
        // product 10003, whose title is awaited.
        related.visible();
        AppDriver.await("details of 10003", new Callable<Boolean>() {
            public Boolean call() {
                return text(related.get(), R.id.tv_header_title).equals("小米 5 标准版");
            }
        });
    }

    /** Starts the product page the app opened without letting its replies run, as a user tapping at once. */
    private static org.robolectric.android.controller.ActivityController<?> startNow(Intent intent) {
        // create, start and resume run synchronously but leave the activity invisible; the caller
        // calls visible() when ready.
        return org.robolectric.Robolectric.buildActivity(
                com.welretra.taojibijiashenqi.activity.GoodsDetailActivity_.class, intent).create().start().resume();
    }

    @Test
    public void shareOpensThePlatformsAndSharesTheProduct() {
        Activity detail = open(null, "10001");
        // The header's right title opens the share panel as the latest dialog.
        AppDriver.click(detail, R.id.tv_right_title);
        Dialog panel = AppDriver.latestDialog();
        assertEquals("分享到", ((TextView) panel.findViewById(R.id.tv_share_window_title)).getText().toString());
        GridView grid = (GridView) panel.findViewById(R.id.gv_shares);
        assertEquals(4, grid.getAdapter().getCount());
        // Reads the platform's share count before the tap so that exactly one new share can be
        // checked afterwards.
        Platform wechat = ShareSDK.getPlatform(detail, Wechat.NAME);
        int shares = wechat.getShareCount();
        // Position 0 and id 0 must be the same platform whose count and last share parameters are
        // checked below.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        AppDriver.awaitToast("分享成功");
        // A successful share closes the panel.
        assertFalse(panel.isShowing());
        assertEquals(shares + 1, wechat.getShareCount());
        Platform.ShareParams sent = wechat.getLastShareParams();
        assertEquals("好物分享", sent.getTitle());
        // The share text combines the store name, the product title and the price.
        assertEquals("福田中心店正在热卖华为 Mate 8 全网通，仅售¥2999.00，快来看看吧！", sent.getText());
        assertEquals("http://127.0.0.1:18080/web/preview/10001.html", sent.getUrl());
        assertEquals("http://127.0.0.1:18080/img/p10001.png", sent.getImageUrl());
    }

    @Test
    public void callingTheStoreOrTheHotlineDialsAfterSignIn() {
        // Signed out, tapping the store phone goes to the login screen instead of dialing.
        Activity detail = open(null, "10002");
        AppDriver.click(detail, R.id.tv_brand_tel);
        assertTrue(started().getComponent().getClassName().endsWith("LoginActivity_"));

        detail = open("13800000000", "10002");
        assertEquals("店小二客服电话: 0755-83000002 (点击拨打)", text(detail, R.id.tv_brand_tel));
        AppDriver.click(detail, R.id.tv_brand_tel);
        Intent dial = started();
        // The dialer is opened with ACTION_DIAL, so no call is placed without the user.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0755-83000002", dial.getDataString());
        AppDriver.click(detail, R.id.tv_platform_tel);
        assertEquals("tel:4001234567", started().getDataString());
    }

    @Test
    public void navigationGoesFromTheUserToTheStoreAndTheStorePageOpens() {
        final Activity detail = open("13800000000", "10003");
        // Holder for the route intent, assigned inside the check below.
        final Intent[] started = new Intent[1];
        // The store's position arrives in a second reply.
        AppDriver.await("the route", new Callable<Boolean>() {
            public Boolean call() {
                // The tap is repeated on every check, because taps before the store's position
                // arrives start nothing. The assignment inside the return keeps the intent that
                // ended the wait.
                AppDriver.click(detail, R.id.ll_address);
                return (started[0] = AppDriver.nextIntent()) != null;
            }
        });
        Intent route = started[0];
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        String uri = route.getDataString();
        // The route's origin comes from the stubbed user position, and its destination is the
        // store's position plus its name.
        assertTrue(uri, uri.startsWith("bdapp://map/direction?origin=latlng:22.5431,114.0579|"));
        assertTrue(uri, uri.contains("&destination=latlng:22.5412,114.0563|name:福田中心店&mode=driving"));

        // The store block opens a web page titled with the store name.
        AppDriver.click(detail, R.id.ll_good_shop);
        Intent shop = started();
        assertTrue(shop.getComponent().getClassName().endsWith("WebActivity_"));
        assertEquals("福田中心店", shop.getStringExtra("title"));
        assertEquals("http://127.0.0.1:18080/ydsaleclub/ztewd/1.html", shop.getStringExtra("url"));

        // Without a position of the user, or with a failed fix, there is no route.
        for (String none : new String[] {"none", "error"}) {
            System.setProperty("stub.location", none);
            Activity again = open("13800000000", "10003");
            // Resetting here ensures that the latest toast comes from this tap and not from
            // opening the page.
            ShadowToast.reset();
            AppDriver.click(again, R.id.ll_address);
            assertEquals(again.getString(R.string.navi_local_fail), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void reviewsShowCountsPerTabAndLoadPageByPage() {
        // Signs in through the server to get a token for posting reviews.
        String token = AppDriver.post("/StoreServer/Store/VerifyAccount", "username", "13800000000",
                "password", "123456").optJSONObject("Data").optString("token");
        // Eleven reviews are posted. Review 0 scores 3 and the other ten score 5, which gives the
        // expected counts of 11 in all, 10 good, 1 middle and 0 bad. Review 10, the newest,
        // carries two images.
        for (int i = 0; i < 11; i++) {
            AppDriver.post("/ProductServer/Comments/AddFaq", "token", token, "articleid", "10006", "question", "评价" + i,
                    "score", i == 0 ? "3" : "5", "tags", "1", "images", i == 10 ? "/img/r1.png,/img/r2.png" : "");
        }
        Activity detail = open("13800000000", "10006");
        AppDriver.click(detail, R.id.ll_good_comment);
        final FragmentActivity reviews = (FragmentActivity) AppDriver.next("ActExperience");
        // A second review screen (e.g. a double tap): each keeps its own tabs.
        org.robolectric.android.controller.ActivityController<?> second = org.robolectric.Robolectric
                .buildActivity(com.welretra.taojibijiashenqi.activity.ActExperience.class, reviews.getIntent()).setup();
        // The counts arrive in a reply, so the tab text is awaited. The text holds a label and the
        // count on two lines.
        AppDriver.await("the counts", new Callable<Boolean>() {
            public Boolean call() {
                return text(reviews, R.id.tab_all).equals("全部\n(11)");
            }
        });
        // The first tab, shown from the start, is highlighted.
        AppDriver.await("the first tab highlighted", new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) reviews.findViewById(R.id.tab_all)).getCurrentTextColor()
                        == reviews.getResources().getColor(R.color.bg_title);
            }
        });
        // Lets pending work finish so the other tabs can be read without waiting.
        AppDriver.settle();
        assertEquals("好评\n(10)", text(reviews, R.id.tab_like));
        assertEquals("中评\n(1)", text(reviews, R.id.tab_generally));
        assertEquals("差评\n(0)", text(reviews, R.id.tab_nolike));
        assertEquals("100%\n满意度", text(reviews, R.id.tv_satisfied));

        // The list is looked up through the fragment registered under the tag notpaid.
        final ListView list = (ListView) reviews.getSupportFragmentManager().findFragmentByTag("notpaid")
                .getView().findViewById(R.id.mXListView);
        // The list's adapter wraps the review adapter with header and footer views;
        // getWrappedAdapter counts reviews only.
        final HeaderViewListAdapter rows = (HeaderViewListAdapter) list.getAdapter();
        AppDriver.await("the first page", new Callable<Boolean>() {
            public Boolean call() {
                // The first page holds 10 of the 11 reviews.
                return rows.getWrappedAdapter().getCount() == 10;
            }
        });
        // A second page is there: the footer loads it.
        AppDriver.click(rows.getView(rows.getCount() - 1, null, list));
        AppDriver.await("the second page", new Callable<Boolean>() {
            public Boolean call() {
                return rows.getWrappedAdapter().getCount() == 11;
            }
        });

        // The newest review has two pictures; a recycled row shows them once, a tap opens them.
        View row = rows.getWrappedAdapter().getView(0, null, list);
        // Passing the row back as convertView exercises recycling; the images container must still
        // hold one child, not a second copy.
        row = rows.getWrappedAdapter().getView(0, row, list);
        assertEquals("138*****000", ((TextView) row.findViewById(R.id.user)).getText().toString());
        ViewGroup images = (ViewGroup) row.findViewById(R.id.images);
        assertEquals(1, images.getChildCount());
        // The pictures sit two levels inside the images container.
        ViewGroup strip = (ViewGroup) ((ViewGroup) images.getChildAt(0)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        AppDriver.click(strip.getChildAt(1));
        Intent album = started();
        assertTrue(album.getComponent().getClassName().endsWith("ActAlbum"));
        // The album receives both pictures as a serializable list, whichever one was tapped.
        assertEquals(2, ((java.util.List<?>) album.getSerializableExtra("image_list")).size());

        // A tab tapped on the first screen is highlighted there, not on the second.
        AppDriver.click(reviews, R.id.tab_like);
        // Only the first screen is checked; the second screen's tabs are left as they were.
        assertEquals(reviews.getResources().getColor(R.color.bg_title), ((TextView) reviews.findViewById(R.id.tab_like)).getCurrentTextColor());

        // Turned, the screen is made again: its pager holds the four pages once.
        second.recreate();
        // Settles after recreation so the pager's pages are all attached before counting.
        AppDriver.settle();
        assertEquals(4, ((ViewGroup) second.get().findViewById(R.id.vPages)).getChildCount());
    }

    /**
     * Finds the option in the given dimension's grid whose adapter item equals choice, and clicks
     * it with both position and id equal to its index. An absent option fails the test with its
     * name.
     */
    private static void pick(Dialog dialog, int dimension, String choice) {
        GridView grid = (GridView) dialog.findViewById(dimension).findViewById(R.id.gv_goodinfo);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (choice.equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        throw new AssertionError("no choice " + choice);
    }

    @Test
    public void chosenSpecificationGoesToTheCartWithinItsStock() {
        // A new account, so the cart holds only the line added here.
        Activity detail = open(AppDriver.newAccount(), "10001");
        AppDriver.click(detail, R.id.btn_cart);
        Dialog choose = AppDriver.latestDialog();
        assertEquals("加入购物车", text(choose, R.id.tv_buyorcart));
        assertEquals("(库存:35)", text(choose, R.id.tv_storecount));
        // Confirming before any option is picked is refused.
        AppDriver.click(choose, R.id.btn_ok);
        assertEquals("请先选择商品规格", ShadowToast.getTextOfLatestToast());
        pick(choose, R.id.vc_1, "32G");
        pick(choose, R.id.vc_2, "金色");
        // The combination 32G with 金色 has no SKU, so no price is shown and confirming reports it
        // out of stock.
        assertEquals("暂无此规格", text(choose, R.id.tv_price));
        AppDriver.click(choose, R.id.btn_ok);
        assertEquals("所选规格暂时缺货", ShadowToast.getTextOfLatestToast());

        // Changing only the first dimension keeps 金色 picked, which gives the 64G SKU with a stock
        // of 5.
        pick(choose, R.id.vc_1, "64G");
        assertEquals("￥3599.00", text(choose, R.id.tv_price));
        assertEquals("(库存:5)", text(choose, R.id.tv_storecount));
        ((TextView) choose.findViewById(R.id.et_num)).setText("9");
        // A typed 9 is clamped to the SKU's stock of 5.
        assertEquals("5", text(choose, R.id.et_num));
        // At the stock limit, the plus button refuses and the minus button lowers the quantity to
        // 4.
        AppDriver.click(choose, R.id.ib_add);
        assertEquals("购买数量不能超过库存", ShadowToast.getTextOfLatestToast());
        AppDriver.click(choose, R.id.ib_minus);
        assertEquals("4", text(choose, R.id.et_num));
        AppDriver.click(choose, R.id.btn_ok);
        AppDriver.awaitToast("加入购物车成功");
        // A successful add closes the choice dialog.
        assertFalse(choose.isShowing());

        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        // Runs pending work after the tab switch so the cart fragment's view exists.
        AppDriver.idle();
        final ListView cart = (ListView) main.findViewById(R.id.xListView);
        AppDriver.await("the cart", new Callable<Boolean>() {
            public Boolean call() {
                return ((HeaderViewListAdapter) cart.getAdapter()).getWrappedAdapter().getCount() == 1;
            }
        });
        View line = ((HeaderViewListAdapter) cart.getAdapter()).getWrappedAdapter().getView(0, null, cart);
        assertEquals("华为 Mate 8 全网通", ((TextView) line.findViewById(R.id.tv_good_info)).getText().toString());
        // Only the end of the amount text is checked: a space, then the quantity 4.
        assertTrue(((TextView) line.findViewById(R.id.tv_good_amount)).getText().toString().endsWith(" 4"));
    }

    @Test
    public void buyNowTakesTheChosenItemToTheOrder() throws Exception {
        // A new account for the purchase.
        Activity detail = open(AppDriver.newAccount(), "10003");
        AppDriver.click(detail, R.id.btn_buy);
        Dialog choose = AppDriver.latestDialog();
        assertEquals("立即购买", text(choose, R.id.tv_buyorcart));
        pick(choose, R.id.vc_1, "32G");
        pick(choose, R.id.vc_2, "白色");
        ((TextView) choose.findViewById(R.id.et_num)).setText("0");
        AppDriver.click(choose, R.id.btn_ok);
        // A quantity of 0 is refused before anything is started.
        assertEquals("购买数量不能少于1件", ShadowToast.getTextOfLatestToast());
        ((TextView) choose.findViewById(R.id.et_num)).setText("3");
        AppDriver.click(choose, R.id.btn_ok);
        Intent order = started();
        assertTrue(order.getComponent().getClassName().endsWith("ConfirmOrderActivity_"));
        // isBuy marks the order as coming from buy-now rather than from the cart.
        assertTrue(order.getBooleanExtra("isBuy", false));
        // The data extra is a JSON array. Entry 0 is the chosen SKU, with SKU 6, quantity 3 and
        // the color title; entry 1 carries the title 钢化膜 and type "2".
        JSONArray items = new JSONArray(order.getStringExtra("data"));
        JSONObject item = items.getJSONObject(0);
        assertEquals("10003", item.getString("goodsid"));
        assertEquals("6", item.getString("skuid"));
        assertEquals("3", item.getString("goodsnum"));
        assertEquals("白色", item.getString("color_title"));
        assertEquals("钢化膜", items.getJSONObject(1).getString("title"));
        assertEquals("2", items.getJSONObject(1).getString("type"));
        assertFalse(choose.isShowing());
    }

    @Test
    public void contractPhoneNeedsTheSmsCodeSentToThePhone() throws Exception {
        Activity detail = open(AppDriver.newAccount(), "10005");
        AppDriver.click(detail, R.id.btn_buy);
        Dialog choose = AppDriver.latestDialog();
        pick(choose, R.id.vc_1, "64G");
        pick(choose, R.id.vc_2, "金色");
        // The third dimension is picked as well; this choice sets the price at 4988.00.
        pick(choose, R.id.vc_3, "合约机");
        assertEquals("￥4988.00", text(choose, R.id.tv_price));
        // The quantity field is disabled for this choice.
        assertFalse(choose.findViewById(R.id.et_num).isEnabled());
        AppDriver.click(choose, R.id.btn_ok);
        // Confirming opens a second dialog for verification instead of starting an order.
        Dialog verify = AppDriver.latestDialog();
        assertTrue(verify != choose && verify.isShowing());

        ((TextView) verify.findViewById(R.id.et_aggrement_phone)).setText("1391234");
        // A seven-digit number is refused locally with a toast.
        AppDriver.click(verify, R.id.btn_agreement_getverifycode);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        // The last four digits come from the clock, so the number differs between runs. For
        // example, a remainder of 42 is padded to "0042", keeping eleven digits.
        String phone = "1391234" + String.format("%04d", (int) (System.nanoTime() % 10000));
        ((TextView) verify.findViewById(R.id.et_aggrement_phone)).setText(phone);
        AppDriver.click(verify, R.id.btn_agreement_getverifycode);
        AppDriver.awaitToast("验证码已发送");
        final Button code = (Button) verify.findViewById(R.id.btn_agreement_getverifycode);
        // The code button is disabled while the countdown runs, and its text becomes digits only.
        assertFalse(code.isEnabled());
        AppDriver.await("the countdown", new Callable<Boolean>() {
            public Boolean call() {
                return code.getText().toString().matches("\\d+");
            }
        });

        ((TextView) verify.findViewById(R.id.et_aggrement_IDCard)).setText("440301199001011234");
        // Asks the server stub for the code it sent to this phone.
        String sent = AppDriver.stub("LastSmsCode", "phone", phone).optString("code");
        ((TextView) verify.findViewById(R.id.et_aggrement_code)).setText(sent);
        AppDriver.click(verify, R.id.btn_confirm);
        // With a valid code but the agreement not ticked, the form is refused.
        assertEquals("未同意电子协议", ShadowToast.getTextOfLatestToast());
        // Ticks the agreement. The next code is chosen to differ from the one that was sent.
        AppDriver.click(verify, R.id.ll_argeement);
        ((TextView) verify.findViewById(R.id.et_aggrement_code)).setText(sent.equals("111111") ? "222222" : "111111");
        AppDriver.click(verify, R.id.btn_confirm);
        AppDriver.awaitToast("验证码错误");

        ((TextView) verify.findViewById(R.id.et_aggrement_code)).setText(sent);
        // The correct code. The order starts only after the server's reply, so the intent is
        // awaited.
        AppDriver.click(verify, R.id.btn_confirm);
        final Intent[] order = new Intent[1];
        AppDriver.await("the order", new Callable<Boolean>() {
            public Boolean call() {
                return (order[0] = AppDriver.nextIntent()) != null;
            }
        });
        assertTrue(order[0].getComponent().getClassName().endsWith("ConfirmOrderActivity_"));
        JSONObject item = new JSONArray(order[0].getStringExtra("data")).getJSONObject(0);
        assertEquals("10005", item.getString("goodsid"));
        // Entry 0 carries the contract SKU and its price, and the phone number rides along as its
        // own extra.
        assertEquals("11", item.getString("skuid"));
        assertEquals("4988.00", item.getString("currentPrice"));
        assertEquals(phone, order[0].getStringExtra("phonenum"));
        assertFalse(verify.isShowing());
    }
}
