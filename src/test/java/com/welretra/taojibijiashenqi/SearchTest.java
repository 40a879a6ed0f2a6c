/*
 * Robolectric tests that drive the price-comparison shopping app through its home feed, Search
 * tab, search screen and history, goods and shop results, price comparison and product filter.
 * AppDriver launches screens, clicks, stubs server behaviour and waits for asynchronous loads. The
 * helpers column, row, awaitColumn and awaitRowCount read and wait on the rows a ListView has laid
 * out. openSearch, searchFor and results chain together to reach a results screen, and
 * openedProduct checks the next started intent. Several tests stub "PageSize" to force paging, and
 * wholePages sets it back after each one. The very tall screen qualifier lets lists lay out every
 * row as a child, which column and loadMore depend on.
 */
package com.welretra.taojibijiashenqi;

import static com.welretra.taojibijiashenqi.AppDriver.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welretra.taojibijiashenqi.activity.MapNetActivity;
import com.welretra.taojibijiashenqi.activity.WebActivity_;
import com.welretra.taojibijiashenqi.activity.search.CompareDetailActivity_;
import com.welretra.taojibijiashenqi.activity.search.ProductFilterActivity_;
import com.welretra.taojibijiashenqi.widget.MultiLineRadioGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Home feed, Search tab, search screen and history, product and shop results, price comparison, product filter. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2400dp")
public class SearchTest {

    /**
     * Runs after every test, so a page size stubbed by one test is not left in place for the next;
     * tests that need full lists mid-test also set "0" themselves.
     */
    @After
    public void wholePages() {
        AppDriver.stub("PageSize", "size", "0");
    }

    /** The text of view `id` in each data row the list shows, in order. */
    static List<String> column(ListView list, int id) {
        List<String> out = new ArrayList<String>();
        // The adapter count includes header and footer views, so subtracting footers gives the
        // first footer position. For example, 1 header, 7 data rows and 1 footer give a count of 9
        // and last = 8, so positions 1 to 7 are data.
        int last = list.getAdapter().getCount() - list.getFooterViewsCount();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Child indexes are relative to the first visible row, so they are shifted to get
            // adapter positions that can be compared with the header count and last.
            int position = list.getFirstVisiblePosition() + i;
            View cell = list.getChildAt(i).findViewById(id);
            // Rows of different layouts share a list, so a row may lack the view (null) or hide
            // it. On the home feed this is how a column of tv_goods_integral returns just the
            // three points-goods rows out of seven.
            if (position >= list.getHeaderViewsCount() && position < last && cell != null && cell.isShown()) {
                out.add(((TextView) cell).getText().toString());
            }
        }
        return out;
    }

    static void awaitColumn(final ListView list, final int id, String... texts) {
        final List<String> want = Arrays.asList(texts);
        // The whole ordered list is compared on each check, so extra, missing or reordered rows
        // keep the wait going.
        AppDriver.await("rows " + want, new Callable<Boolean>() {
            public Boolean call() {
                return column(list, id).equals(want);
            }
        });
    }

    /** Waits for n rows showing view `id` (sales counts change as other tests place orders). */
    static void awaitRowCount(final ListView list, final int id, final int n) {
        // Only the count is compared, because the texts in this column are not stable across
        // tests.
        AppDriver.await(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return column(list, id).size() == n;
            }
        });
    }

    /** The row of the list whose view `id` shows `text`. */
    static View row(ListView list, int id, String text) {
        // Only laid-out children are searched. A row not laid out is not found, and the error
        // lists what column sees.
        for (int i = 0; i < list.getChildCount(); i++) {
            View cell = list.getChildAt(i).findViewById(id);
            if (cell instanceof TextView && cell.isShown() && ((TextView) cell).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        // The error message includes the visible column, so a failure shows which rows were there
        // instead.
        throw new AssertionError("no row " + text + " in " + column(list, id));
    }

    static void loadMore(ListView list) {
        // The last laid-out child is taken to be the load-more footer, which holds only while the
        // whole list fits on the tall test screen.
        AppDriver.click(list.getChildAt(list.getChildCount() - 1));
    }

    static String openedProduct() {
        // Consumes the next started intent, checks it targets the goods detail screen, and returns
        // its "id" extra as the product id.
        Intent intent = AppDriver.nextIntent();
        assertTrue(intent.getComponent().getClassName().endsWith("GoodsDetailActivity_"));
        return intent.getStringExtra("id");
    }

    static void searchFor(Activity search, String keyword) {
        EditText field = (EditText) search.findViewById(R.id.et_seacrh_keyword);
        field.setText(keyword);
        // Sending IME_ACTION_SEARCH takes the same path as the keyboard's search key. idle then
        // runs queued work so a toast or started intent can be checked right after.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        AppDriver.idle();
    }

    static Activity openSearch(Activity main) {
        AppDriver.click(main, R.id.iv_top_right);
        return AppDriver.next("SearchActivity_");
    }

    static PopupWindow popup() {
        // Search-type, colour, memory and filter choices all appear in popups, so tests reach
        // their views through the latest popup shown.
        return shadowOf(AppDriver.app()).getLatestPopupWindow();
    }

    @Test
    public void homeFeedPagesRefreshesAndOpensBannersRowsAndPointsGoods() {
        // A page size of 4 makes the feed page. tv_goods_sales appears only on phone rows: 4 after
        // the first load, 8 after one load-more, then 10, when fewer than 4 came back and the
        // footer content is hidden.
        AppDriver.stub("PageSize", "size", "4");
        Activity main = AppDriver.launchToMain("13800000000", "123456");
        ListView list = (ListView) main.findViewById(R.id.mXListView);
        // Names come from both phone rows and points-goods rows. Two names repeat because the same
        // products appear in both kinds of row.
        awaitColumn(list, R.id.tv_goods_name, "华为 Mate 8 全网通", "华为 P9 标准版", "小米 5 标准版", "小米 红米Note3",
                "华为 荣耀手环 zero", "小米 红米Note3", "小米 5 标准版");
        assertEquals(Arrays.asList("2990积分", "8990积分", "19990积分"), column(list, R.id.tv_goods_integral));
        loadMore(list);
        awaitRowCount(list, R.id.tv_goods_sales, 8);
        loadMore(list);
        awaitRowCount(list, R.id.tv_goods_sales, 10);
        assertEquals(View.GONE, main.findViewById(R.id.xlistview_footer_content).getVisibility());

        AppDriver.click(row(list, R.id.tv_goods_name, "华为 P9 标准版").findViewById(R.id.rl_goods));
        assertEquals("10002", openedProduct());
        // The OPPO row is present only after load-more, which shows that paged rows are clickable
        // too.
        AppDriver.click(row(list, R.id.tv_goods_name, "OPPO R9 全网通").findViewById(R.id.btn_home_phone_buy));
        assertEquals("10007", openedProduct());
        // On a points-goods row, both the buy button and the row body open the same product,
        // 10004.
        View points = row(list, R.id.tv_goods_integral, "8990积分");
        AppDriver.click(points.findViewById(R.id.btn_home_integral_buy));
        assertEquals("10004", openedProduct());
        AppDriver.click(points.findViewById(R.id.rl_goods_integral));
        assertEquals("10004", openedProduct());

        ViewPager banner = (ViewPager) main.findViewById(R.id.daimajia_slider_viewpager);
        assertEquals(3, banner.getAdapter().getCount());
        // The first banner opens a web page by URL, while the second opens a product by id.
        AppDriver.click(banner.getChildAt(0));
        Intent web = AppDriver.nextIntent();
        assertEquals(WebActivity_.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1:18080/web/activity/1.html", web.getStringExtra("url"));
        AppDriver.click(banner.getChildAt(1));
        assertEquals("10005", openedProduct());

        // A synthetic down, move, up with a 600 px downward drag acts as pull-to-refresh.
        // Afterwards only the first page of 4 phone rows remains.
        long t = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, 700, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 700, 0));
        awaitRowCount(list, R.id.tv_goods_sales, 4);

        AppDriver.click(main, R.id.iv_top_left);
        assertEquals(MapNetActivity.class.getName(), AppDriver.nextIntent().getComponent().getClassName());
        Activity search = openSearch(main);
        // The search screen opens with the goods type selected.
        assertEquals("商品", text(search, R.id.tv_search_type));
    }

    @Test
    public void searchTabHotKeywordsAndBrandsRunTheSearch() {
        Activity main = AppDriver.launchToMain(null, null);
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        AppDriver.idle();
        final MultiLineRadioGroup words = (MultiLineRadioGroup) main.findViewById(R.id.mlrg_hot_search);
        MultiLineRadioGroup brands = (MultiLineRadioGroup) main.findViewById(R.id.mlrg_phone_brand);
        // Hot keywords load asynchronously, so the test waits until the group has children before
        // reading them.
        AppDriver.await("hot keywords", new Callable<Boolean>() {
            public Boolean call() {
                return words.getChildCount() > 0;
            }
        });
        assertEquals(Arrays.asList("华为", "小米", "iPhone", "手机", "Mate 8", "红米"), AppDriver.texts(words));
        assertEquals(Arrays.asList("华为", "小米", "苹果", "OPPO"), AppDriver.texts(brands));

        // Child 5 is "红米": a keyword chip starts results with it as the keyWord extra.
        AppDriver.click(words.getChildAt(5));
        Intent byWord = AppDriver.nextIntent();
        assertEquals("红米", byWord.getStringExtra("keyWord"));
        // The brand chip "小米" opens results carrying its id "2", with the brand name shown as the
        // search hint.
        AppDriver.click(brands.getChildAt(1));
        Activity results = AppDriver.next("SearchResultActivity_");
        assertEquals("2", results.getIntent().getStringExtra("phoneBrandId"));
        assertEquals("小米", ((TextView) results.findViewById(R.id.et_seacrh_keyword)).getHint().toString());
        awaitColumn((ListView) results.findViewById(R.id.mXListView), R.id.tv_goods_name, "小米 5 标准版", "小米 红米Note3");
        // Back on the tab, a hot keyword searches without the brand picked before.
        AppDriver.click(words.getChildAt(0));
        Intent afterBrand = AppDriver.nextIntent();
        assertEquals("华为", afterBrand.getStringExtra("keyWord"));
        assertFalse(afterBrand.hasExtra("phoneBrandName") || afterBrand.hasExtra("phoneBrandId"));
    }

    @Test
    public void searchScreenSearchesGoodsAndShopsAndKeepsHistoryPerType() {
        Activity main = AppDriver.launchToMain(null, null);
        Activity search = openSearch(main);
        ListView history = (ListView) search.findViewById(R.id.mXListView);
        assertEquals(View.GONE, search.findViewById(R.id.btn_search_history_clean).getVisibility());
        // An empty keyword shows the search_hit toast instead of starting results.
        searchFor(search, "");
        assertEquals(search.getString(R.string.search_hit), ShadowToast.getTextOfLatestToast());
        searchFor(search, "华为 Mate");
        assertEquals("华为 Mate", AppDriver.nextIntent().getStringExtra("keyWord"));
        searchFor(search, "华为");
        assertEquals("华为", AppDriver.nextIntent().getStringExtra("keyWord"));
        searchFor(search, "华为");
        // This intent is consumed so that later nextIntent calls read the intents that follow.
        AppDriver.nextIntent();

        search = openSearch(main);
        history = (ListView) search.findViewById(R.id.mXListView);
        // "华为" was searched twice but appears once, listed before the older "华为 Mate". The "搜索历史"
        // title is itself a row of this list, so it counts in the column.
        awaitColumn(history, R.id.tv_search_history, "搜索历史", "华为", "华为 Mate");
        View old = row(history, R.id.tv_search_history, "华为 Mate");
        // Clicking a history row reruns that keyword.
        history.performItemClick(old, history.getPositionForView(old), 0);
        assertEquals("华为 Mate", AppDriver.nextIntent().getStringExtra("keyWord"));

        // Switching the type to shops changes the label and hint and shows the shop history, which
        // starts empty: goods and shop history are kept apart.
        AppDriver.click(search, R.id.tv_search_type);
        AppDriver.click(popup().getContentView().findViewById(R.id.tv_search_type_shop));
        assertEquals("店铺", text(search, R.id.tv_search_type));
        assertEquals("搜索店铺名称", ((TextView) search.findViewById(R.id.et_seacrh_keyword)).getHint().toString());
        awaitColumn(history, R.id.tv_search_history);
        searchFor(search, "福田");
        Intent shops = AppDriver.nextIntent();
        // With the shop type selected, a search opens the shop results screen instead of goods
        // results.
        assertTrue(shops.getComponent().getClassName().endsWith("SearchShopResultActivity_"));
        assertEquals("福田", shops.getStringExtra("keyWord"));

        search = openSearch(main);
        // The screen reopens on the goods type, so clean empties the goods history only. Switching
        // to shops afterwards still shows "福田".
        AppDriver.click(search, R.id.btn_search_history_clean);
        awaitColumn((ListView) search.findViewById(R.id.mXListView), R.id.tv_search_history);
        assertEquals(View.GONE, search.findViewById(R.id.btn_search_history_clean).getVisibility());
        AppDriver.click(search, R.id.tv_search_type);
        AppDriver.click(popup().getContentView().findViewById(R.id.tv_search_type_shop));
        awaitColumn((ListView) search.findViewById(R.id.mXListView), R.id.tv_search_history, "搜索历史", "福田");
    }

    static Activity results(String keyword) {
        Activity search = openSearch(AppDriver.launchToMain(null, null));
        searchFor(search, keyword);
        return AppDriver.next("SearchResultActivity_");
    }

    @Test
    public void resultsPageSortAndOpenAProduct() {
        // A page size of 3 splits the four iPhone stores into a page of 3 and then 1.
        AppDriver.stub("PageSize", "size", "3");
        Activity results = results("iPhone");
        ListView list = (ListView) results.findViewById(R.id.mXListView);
        awaitColumn(list, R.id.tv_shopname, "华强北店", "南山科技园店", "福田中心店");
        loadMore(list);
        awaitColumn(list, R.id.tv_shopname, "华强北店", "南山科技园店", "福田中心店", "罗湖东门店");
        // The page size is set back before sorting, so each re-query returns all four rows.
        AppDriver.stub("PageSize", "size", "0");

        // The first price click sorts from high to low, and the second from low to high.
        AppDriver.click(results, R.id.ll_price);
        awaitColumn(list, R.id.tv_goods_price, "¥5388.00", "¥5188.00", "¥5099.00", "¥4988.00");
        AppDriver.click(results, R.id.ll_price);
        awaitColumn(list, R.id.tv_goods_price, "¥4988.00", "¥5099.00", "¥5188.00", "¥5388.00");
        AppDriver.click(results, R.id.ll_new);
        awaitColumn(list, R.id.tv_shopname, "福田中心店", "华强北店", "罗湖东门店", "南山科技园店");
        // The nearest store shows its distance as "500米以内" instead of a number.
        assertEquals("500米以内", column(list, R.id.tv_distance).get(0));
        // The general sort restores the order the search first returned.
        AppDriver.click(results, R.id.ll_general);
        awaitColumn(list, R.id.tv_shopname, "华强北店", "南山科技园店", "福田中心店", "罗湖东门店");

        View store = row(list, R.id.tv_shopname, "福田中心店");
        // Clicking a store row opens that store's product, 10009.
        list.performItemClick(store, list.getPositionForView(store), 0);
        assertEquals("10009", openedProduct());
    }

    @Test
    public void resultsFilterByColourPriceAndCityUntilNothingMatches() {
        Activity results = results("iPhone");
        ListView list = (ListView) results.findViewById(R.id.mXListView);
        awaitColumn(list, R.id.tv_shopname, "华强北店", "南山科技园店", "福田中心店", "罗湖东门店");

        // A page size of 2 lets the test check which page a colour or memory filter shows after
        // load-more.
        AppDriver.stub("PageSize", "size", "2");
        AppDriver.click(results, R.id.btn_search_phone_color);
        AdapterView<?> colours = (AdapterView<?>) popup().getContentView().findViewById(R.id.gv_search_phone_color);
        assertEquals(2, colours.getCount());
        // Colour item 1 is "白色". Picking it re-queries, and the button then shows the colour.
        colours.performItemClick(null, 1, 1);
        awaitColumn(list, R.id.tv_goods_price, "¥6088.00", "¥5999.00");
        assertEquals("白色", text(results, R.id.btn_search_phone_color));
        // Cleared after a later page, the colour or memory filter shows the first page again.
        loadMore(list);
        awaitColumn(list, R.id.tv_goods_price, "¥6088.00", "¥5999.00", "¥5899.00");
        AppDriver.click(results, R.id.btn_search_phone_color);
        // With the colour cleared, the first unfiltered page comes back: the two cheapest prices.
        awaitColumn(list, R.id.tv_goods_price, "¥4988.00", "¥5188.00");
        AppDriver.click(results, R.id.btn_search_phone_memory);
        ((AdapterView<?>) popup().getContentView().findViewById(R.id.gv_search_phone_unit)).performItemClick(null, 1, 1);
        awaitColumn(list, R.id.tv_goods_price, "¥6088.00", "¥5999.00");
        loadMore(list);
        awaitColumn(list, R.id.tv_goods_price, "¥6088.00", "¥5999.00", "¥5899.00");
        AppDriver.click(results, R.id.btn_search_phone_memory);
        awaitColumn(list, R.id.tv_goods_price, "¥4988.00", "¥5188.00");
        AppDriver.stub("PageSize", "size", "0");

        AppDriver.click(results, R.id.ll_search_fliter);
        View filter = popup().getContentView();
        ((TextView) filter.findViewById(R.id.et_fromPrice)).setText("99999999999");
        ((TextView) filter.findViewById(R.id.et_toPrice)).setText("5100");
        AppDriver.click(filter.findViewById(R.id.btn_confirm));
        assertEquals(results.getString(R.string.search_filter_null), ShadowToast.getTextOfLatestToast());
        assertTrue(popup().isShowing());
        ((TextView) filter.findViewById(R.id.et_fromPrice)).setText("5300");
        ((TextView) filter.findViewById(R.id.et_toPrice)).setText("5100");
        TextView place = (TextView) filter.findViewById(R.id.tv_search_filter_address);
        // The first tv_city click shows 深圳. After the "again" view, the next click shows 全部.
        AppDriver.click(filter.findViewById(R.id.tv_city));
        assertEquals("所在地区：深圳", place.getText().toString());
        AppDriver.click(filter.findViewById(R.id.tv_search_filter_address_again));
        AppDriver.click(filter.findViewById(R.id.tv_city));
        assertEquals("所在地区：全部", place.getText().toString());
        AppDriver.click(filter.findViewById(R.id.tv_city));
        AppDriver.click(filter.findViewById(R.id.btn_confirm));
        awaitColumn(list, R.id.tv_goods_price, "¥5288.00", "¥5188.00");

        AppDriver.click(results, R.id.ll_search_fliter);
        // Reset clears the earlier choices before 昆明, item 9 of the city grid, is picked.
        AppDriver.click(filter.findViewById(R.id.btn_reset));
        ((AdapterView<?>) filter.findViewById(R.id.gv_citys)).performItemClick(null, 9, 9);
        assertEquals("所在地区：昆明", place.getText().toString());
        AppDriver.click(filter.findViewById(R.id.btn_confirm));
        // No goods match in 昆明, so the list is empty, the empty view shows, and the phone filter
        // bar is hidden.
        awaitColumn(list, R.id.tv_goods_price);
        assertTrue(results.findViewById(R.id.tv_empty).isShown());
        assertEquals(View.GONE, results.findViewById(R.id.ll_phone_filter).getVisibility());
    }

    @Test
    public void shopSearchPagesByDistanceAndOpensShopPageAndProduct() throws Exception {
        // A page size of 2 makes the four matching shops arrive as two pages.
        AppDriver.stub("PageSize", "size", "2");
        Activity search = openSearch(AppDriver.launchToMain(null, null));
        AppDriver.click(search, R.id.tv_search_type);
        AppDriver.click(popup().getContentView().findViewById(R.id.tv_search_type_shop));
        searchFor(search, "店");
        Activity shops = AppDriver.next("SearchShopResultActivity_");
        ListView list = (ListView) shops.findViewById(R.id.mXListView);
        awaitColumn(list, R.id.tv_shopname, "福田中心店", "华强北店");
        // A load-more that fails is asked for again by the next one.
        AppDriver.stub("FailNext", "path", "/SearchServer/Product/LoadStoresAndTopThirdProduct");
        loadMore(list);
        // settle lets the failed request finish, so the next loadMore is not taken as a duplicate
        // of a request still running.
        AppDriver.settle();
        loadMore(list);
        awaitColumn(list, R.id.tv_shopname, "福田中心店", "华强北店", "罗湖东门店", "南山科技园店");
        // Each shop row shows its own goods count.
        assertEquals(Arrays.asList("共3件商品", "共2件商品", "共3件商品", "共2件商品"), column(list, R.id.tv_goodsnum));
        assertEquals("500米以内", column(list, R.id.tv_distance).get(0));

        View store = row(list, R.id.tv_shopname, "福田中心店");
        ((AdapterView<?>) store.findViewById(R.id.myGridView)).performItemClick(null, 0, 0);
        assertEquals("10003", openedProduct());
        AppDriver.click(store.findViewById(R.id.btn_search_goto_shop));
        Activity page = AppDriver.next("WebActivity_");
        assertEquals("福田中心店", text(page, R.id.tv_top_title));
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18080/ydsaleclub/ztewd/1.html", url);
        // The "\\A" delimiter makes next() return the whole stream at once, so the page served by
        // the local test server is checked for the shop's address.
        Scanner in = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
        assertTrue(in.next().contains("深圳市福田区深南大道6008号"));
        in.close();

        search = openSearch(shops);
        searchFor(search, "没有这家店");
        list = (ListView) AppDriver.next("SearchShopResultActivity_").findViewById(R.id.mXListView);
        awaitColumn(list, R.id.tv_shopname);
        // A keyword matching no shop leaves the list empty with the empty view showing its
        // message.
        assertTrue(list.getEmptyView().isShown());
        assertEquals("没有找到相关店铺", ((TextView) list.getEmptyView()).getText().toString());
    }

    @Test
    public void priceComparisonListsStoresShowsMoreAndOpensOne() {
        Intent intent = new Intent(AppDriver.app(), CompareDetailActivity_.class);
        // Extras are listed as key, value pairs and put two at a time, all as strings, including
        // the empty skuId and price bounds.
        String[] extras = {"productId", "10005", "skuId", "", "lng", "114.0579", "lat", "22.5431",
                "fromPrice", "", "toPrice", "", "brandId", "3", "keyWord", "iPhone"};
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Activity compare = AppDriver.start(intent);
        ListView list = (ListView) compare.findViewById(R.id.lv_other_price);
        awaitColumn(list, R.id.tv_store_name, "华强北店", "罗湖东门店", "南山科技园店");
        assertEquals("苹果 iPhone 6s", text(compare, R.id.tv_goods_name));
        assertEquals("\uffe54988.00", text(compare, R.id.tv_goods_price));
        assertEquals("最低价来自：华强北店", text(compare, R.id.tv_lowprice_from));
        // Nearer stores show their distance as a whole number of metres, while the fourth store,
        // at 384, shows "500米以内".
        assertTrue(column(list, R.id.tv_store_distance).get(0).matches("\\d+米"));
        // Show more adds the fourth store and then hides its own button.
        AppDriver.click(compare, R.id.btn_show_more);
        awaitColumn(list, R.id.tv_store_name, "华强北店", "罗湖东门店", "南山科技园店", "福田中心店");
        assertEquals("500米以内", column(list, R.id.tv_store_distance).get(3));
        assertEquals(View.GONE, compare.findViewById(R.id.btn_show_more).getVisibility());
        // Position 1, "罗湖东门店", opens that store's product, 10010.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("10010", openedProduct());
    }

    @Test
    public void productFilterReturnsABrandOrACheckedPriceRange() {
        Activity brands = AppDriver.start(new Intent(AppDriver.app(), ProductFilterActivity_.class));
        final ListView list = (ListView) brands.findViewById(R.id.lv_brandlist);
        AppDriver.await("brands", new Callable<Boolean>() {
            public Boolean call() {
                // The brand list loads asynchronously, and the page is ready once four rows are
                // laid out.
                return list.getChildCount() == 4;
            }
        });
        // Picking brand 2, "苹果", finishes the screen with result code 10 and the brand's id and
        // name.
        list.performItemClick(list.getChildAt(2), 2, 0);
        assertTrue(brands.isFinishing());
        assertEquals(10, shadowOf(brands).getResultCode());
        assertEquals("3", shadowOf(brands).getResultIntent().getStringExtra("brandId"));
        assertEquals("苹果", shadowOf(brands).getResultIntent().getStringExtra("brandName"));

        // The brand page is left again before its reply runs: that reply then finds no list.
        FragmentActivity prices = (FragmentActivity) AppDriver.start(new Intent(AppDriver.app(), ProductFilterActivity_.class));
        AppDriver.settle();
        showPage(prices, R.id.rb_price);
        showPage(prices, R.id.rb_brand);
        AppDriver.answered();
        showPage(prices, R.id.rb_price);
        AppDriver.idle();
        // With both prices empty, confirm shows the search_filter_null toast.
        AppDriver.click(prices, R.id.bt_confirm);
        assertEquals(prices.getString(R.string.search_filter_null), ShadowToast.getTextOfLatestToast());
        AppDriver.type(prices, R.id.et_price_low, "3000");
        // A high price of 11 digits also gets the search_filter_null toast.
        AppDriver.type(prices, R.id.et_price_high, "99999999999");
        AppDriver.click(prices, R.id.bt_confirm);
        assertEquals(prices.getString(R.string.search_filter_null), ShadowToast.getTextOfLatestToast());
        // A low price of 3000 above a high price of 1000 gets search_filter_notice instead, and
        // the screen stays open.
        AppDriver.type(prices, R.id.et_price_high, "1000");
        AppDriver.click(prices, R.id.bt_confirm);
        assertEquals(prices.getString(R.string.search_filter_notice), ShadowToast.getTextOfLatestToast());
        assertFalse(prices.isFinishing());
        AppDriver.type(prices, R.id.et_price_high, "5000");
        AppDriver.click(prices, R.id.bt_confirm);
        // A valid range finishes with result code 20 and both bounds as int extras.
        assertEquals(20, shadowOf(prices).getResultCode());
        assertEquals(3000, shadowOf(prices).getResultIntent().getIntExtra("fromPrice", 0));
        assertEquals(5000, shadowOf(prices).getResultIntent().getIntExtra("toPrice", 0));
    }

    private static void showPage(FragmentActivity filter, int button) {
        filter.findViewById(button).performClick();
        // Pending fragment transactions are run at once, so the page swap is done before the next
        // step looks up its views.
        filter.getSupportFragmentManager().executePendingTransactions();
    }
}
