/*
 * Drives the app under Robolectric through its nearby-stores map, its order-mode navigation and
 * its push-notification handling, checking what the screens show and the intents, toasts, dialogs
 * and notifications they produce. The position the map gets comes from the system property named
 * by LocationClient.PROPERTY, which a test sets before launching and resetLocation clears after
 * each test so the next one starts without it. The map helpers read the BaiduMap behind bmap_view
 * and poll it through AppDriver.await. awaitRoute compares against a route captured before the
 * tap, because the route plan keeps its last route between taps. The push helpers broadcast a
 * JPush intent, read the posted notification back from the shadow notification manager and fire
 * its content intent.
 */
package com.welretra.taojibijiashenqi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

import cn.jpush.android.api.JPushInterface;

/** J14 nearby stores on the map, U4 navigation to an order's store, J45 push messages. */
@RunWith(RobolectricTestRunner.class)
public class MapPushTest {

    /** Near the seed store 3 (南山科技园店), west of the others. */
    private static final String NANSHAN = "22.5400,113.9500,深圳市南山区科技园,深圳市";

    @After
    public void resetLocation() {
        // With the property absent the location client yields a usable fix: the retry test gets
        // its four markers and order mode gets its start point 22.5431,114.0579 this way.
        System.clearProperty(LocationClient.PROPERTY);
    }

    private static BaiduMap mapOf(Activity map) {
        // Every map assertion goes through the BaiduMap held by the MapView with id bmap_view.
        return ((MapView) map.findViewById(R.id.bmap_view)).getMap();
    }

    private static void awaitMarkers(final BaiduMap map, final int count) {
        // The wait ends only when the marker count equals count exactly, so extra markers keep it
        // waiting just as missing ones do.
        AppDriver.await(count + " markers", new Callable<Boolean>() {
            public Boolean call() {
                return map.getMarkers().size() == count;
            }
        });
    }

    /** Waits for a route other than the one opened before (the route plan keeps the last one). */
    private static RouteParaOption awaitRoute(final RouteParaOption before) {
        AppDriver.await("a route", new Callable<Boolean>() {
            public Boolean call() {
                // A reference comparison: any new RouteParaOption object ends the wait, even one
                // equal in content to before.
                return BaiduMapRoutePlan.getLastRoute() != before;
            }
        });
        return BaiduMapRoutePlan.getLastRoute();
    }

    @Test
    public void mapShowsNearestStoresFirstAndAMarkerOpensTheStoreAndNavigates() {
        // The value is latitude, longitude, the place name that becomes the route origin's name,
        // then a fourth field.
        System.setProperty(LocationClient.PROPERTY, NANSHAN);
        Activity main = AppDriver.launchToMain("13800000000", "123456");
        AppDriver.click(main, R.id.iv_top_left);
        Activity mapScreen = AppDriver.next("MapNetActivity");
        assertEquals("附近门店", ((TextView) mapScreen.findViewById(R.id.tv_top_title)).getText().toString());
        BaiduMap map = mapOf(mapScreen);
        // Four markers, the first being the nearest: from 22.54,113.95 the store at
        // 22.5405,113.953 is 0.0005 and 0.003 degrees away.
        awaitMarkers(map, 4);
        Marker nearest = map.getMarkers().get(0);
        assertEquals(new LatLng(22.5405, 113.953), nearest.getPosition());
        // The map's own location layer is set from the same fix, compared to within 1e-9.
        assertEquals(22.54, map.getMyLocationData().latitude, 1e-9);

        map.clickMarker(nearest);
        View window = map.getShownInfoWindow().getView();
        // The info window lists the store name, its address and the navigate label, in that order.
        assertEquals(Arrays.asList("南山科技园店", "深圳市南山区科技园南区高新南一道", "导航"), AppDriver.texts(window));
        // The shop row opens a web page titled with the store name, whose URL ends in the path for
        // store 3.
        AppDriver.click(window.findViewById(R.id.ll_shop));
        Intent web = AppDriver.nextIntent();
        assertTrue(web.getComponent().getClassName().endsWith("WebActivity_"));
        assertEquals("南山科技园店", web.getStringExtra("title"));
        assertTrue(web.getStringExtra("url").endsWith("/ydsaleclub/ztewd/3.html"));

        // With the Baidu Maps app: its driving-direction link, from here to the store.
        View navigate = window.findViewById(R.id.ll_navigation);
        AppDriver.click(navigate);
        String direction = AppDriver.nextIntent().getData().toString();
        // Before checkActivities is turned on every intent counts as started, so the first tap
        // yields the app link with the fix as origin, the marker as destination and driving mode.
        assertTrue(direction, direction.startsWith("bdapp://map/direction?origin=latlng:22.54,113.95|name:深圳市南山区科技园"
                + "&destination=latlng:22.5405,113.953|name:南山科技园店&mode=driving"));
        // Without it and without a browser: a message; with a browser: the route plan.
        shadowOf(AppDriver.app()).checkActivities(true);
        // With checkActivities(true) an intent starts only if some registered activity resolves
        // it, so neither the app link nor a web link can open and the tap ends in the toast.
        AppDriver.click(navigate);
        assertEquals("启动导航失败，请下载百度地图应用或者安装浏览器后重试！", ShadowToast.getTextOfLatestToast());
        // A browser activity that handles ACTION_VIEW http links in CATEGORY_DEFAULT; once
        // registered, the web fallback resolves and the route plan is opened.
        ComponentName browser = new ComponentName("web.browser", "web.browser.Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(browser, filter);
        // Captured before the tap because getLastRoute still returns any route opened by an
        // earlier tap or test.
        RouteParaOption before = BaiduMapRoutePlan.getLastRoute();
        AppDriver.click(navigate);
        RouteParaOption route = awaitRoute(before);
        // The route starts at the fix and ends at the tapped marker, named after its store.
        assertEquals(new LatLng(22.54, 113.95), route.getStartPoint());
        assertEquals(nearest.getPosition(), route.getEndPoint());
        assertEquals("南山科技园店", route.getEndName());

        // A tap at 22.6,114.0, away from every marker, closes the info window.
        map.clickMap(new LatLng(22.6, 114.0));
        assertNull(map.getShownInfoWindow());
    }

    @Test
    public void mapFromTheSearchTabAsksToSignInFirst() {
        // Null phone and password launch signed out.
        FragmentActivity main = (FragmentActivity) AppDriver.launchToMain(null, null);
        ((FragmentTabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(1);
        // Lets the tab switch attach its fragment before its view is searched.
        AppDriver.idle();
        // The top-left icon searched here belongs to the search tab's fragment view, not to the
        // activity.
        AppDriver.click(main.getSupportFragmentManager().findFragmentById(R.id.realtabcontent).getView()
                .findViewById(R.id.iv_top_left));
        assertTrue(AppDriver.nextIntent().getComponent().getClassName().endsWith("LoginActivity_"));
        // The login screen is the only start: no map screen follows it.
        assertNull(AppDriver.nextIntent());
    }

    @Test
    public void withoutAPositionTheMapSaysSoAndRetriesOnRequest() {
        // "none" gives no position at all: the map shows a toast, a dialog and no markers.
        System.setProperty(LocationClient.PROPERTY, "none");
        Activity main = AppDriver.launchToMain("13800000000", "123456");
        AppDriver.click(main, R.id.iv_top_left);
        Activity mapScreen = AppDriver.next("MapNetActivity");
        assertEquals("定位失败", ShadowToast.getTextOfLatestToast());
        Dialog failed = AppDriver.latestDialog();
        assertTrue(AppDriver.texts(failed.getWindow().getDecorView()).contains("无法获取您的位置，请检查网络和定位设置后重试。"));
        assertTrue(mapOf(mapScreen).getMarkers().isEmpty());

        // A fix that the location SDK reports as failed is no position either.
        System.setProperty(LocationClient.PROPERTY, "error");
        // button3 is the dialog's neutral button, which retries the location request; the property
        // now reports a failed fix.
        AppDriver.click(failed.findViewById(android.R.id.button3));
        Dialog again = AppDriver.latestDialog();
        // Each retry shows a new dialog rather than reusing the first.
        assertTrue(again != failed && again.isShowing());
        // After everything pending has run the map still has no markers, so a failed fix loads no
        // stores.
        AppDriver.settle();
        assertTrue(mapOf(mapScreen).getMarkers().isEmpty());

        // With the property cleared the retry gets a fix and the stores load.
        System.clearProperty(LocationClient.PROPERTY);
        AppDriver.click(again.findViewById(android.R.id.button3));
        awaitMarkers(mapOf(mapScreen), 4);
    }

    /**
     * Starts MapNetActivity directly with "boolean" true and the store id under "string", the
     * extras that put it in order mode.
     */
    private static Activity orderMap(String storeId) {
        Intent intent = new Intent(AppDriver.app(), com.welretra.taojibijiashenqi.activity.MapNetActivity.class);
        intent.putExtra("boolean", true);
        intent.putExtra("string", storeId);
        return AppDriver.start(intent);
    }

    @Test
    public void orderModeNavigatesToTheGivenStore() {
        AppDriver.launchToMain("13800000000", "123456");
        RouteParaOption before = BaiduMapRoutePlan.getLastRoute();
        Activity mapScreen = orderMap("2");
        RouteParaOption route = awaitRoute(before);
        assertEquals(new LatLng(22.546, 114.0865), route.getEndPoint());
        assertEquals("华强北店", route.getEndName());
        assertEquals(new LatLng(22.5431, 114.0579), route.getStartPoint());
        assertTrue(mapOf(mapScreen).getMarkers().isEmpty());
    }

    @Test
    public void orderModeRefusesAnUnknownStoreOrAPositionItCannotUse() {
        AppDriver.launchToMain("13800000000", "123456");
        RouteParaOption before = BaiduMapRoutePlan.getLastRoute();
        // Store id 999 is unknown to the server, whose error code 1001 appears in the toast.
        orderMap("999");
        AppDriver.awaitToast("门店不存在 [ 1001 ]");
        // A fix at -33.8688,151.2093 is refused as a start point; the final assertSame shows that
        // neither attempt opened a route.
        System.setProperty(LocationClient.PROPERTY, "-33.8688,151.2093,Sydney,Sydney");
        orderMap("2");
        AppDriver.awaitToast("起始点经纬度错误！");
        assertSame(before, BaiduMapRoutePlan.getLastRoute());
    }

    /** A push from JPush, posted as notification number id. */
    private static void push(String action, int id, String alert, String extra) {
        // The action picks which JPush broadcast is simulated; the category is the app's package
        // name.
        Intent intent = new Intent(action);
        intent.addCategory(AppDriver.app().getPackageName());
        // The message id is built from the number, e.g. 3 gives "m3".
        intent.putExtra(JPushInterface.EXTRA_MSG_ID, "m" + id);
        intent.putExtra(JPushInterface.EXTRA_ALERT, alert);
        // The same number is the notification id that shown() looks up.
        intent.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, id);
        intent.putExtra(JPushInterface.EXTRA_EXTRA, extra);
        AppDriver.app().sendBroadcast(intent);
        // Runs the receiver before returning, so the notification exists when shown() reads it.
        AppDriver.idle();
    }

    private static Notification shown(int id) {
        NotificationManager manager = (NotificationManager) AppDriver.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up with the package name as tag and the given id; assertNotNull fails the test
        // when nothing was posted under that id.
        Notification notification = shadowOf(manager).getNotification(AppDriver.app().getPackageName(), id);
        assertNotNull(notification);
        return notification;
    }

    private static void open(Notification notification) throws PendingIntent.CanceledException {
        // Fires the content PendingIntent as a tap would; idle lets any resulting start take
        // place.
        notification.contentIntent.send();
        AppDriver.idle();
    }

    private static void assertOpensProduct(Notification notification, String productId) throws PendingIntent.CanceledException {
        open(notification);
        Intent detail = AppDriver.nextIntent();
        // The product screen gets the push's objectid as its "id" extra.
        assertTrue(detail.getComponent().getClassName().endsWith("GoodsDetailActivity_"));
        assertEquals(productId, detail.getStringExtra("id"));
    }

    @Test
    public void productPushShowsANotificationThatOpensTheProduct() throws Exception {
        AppDriver.launchToMain("13800000000", "123456");
        // msgtype "1" marks a product push; objectid is the product id the notification opens.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 1, "新品到店", "{\"msgtype\":\"1\",\"objectid\":\"10002\"}");
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 2, "OPPO R9 到店", "{\"msgtype\":\"1\",\"objectid\":\"10007\"}");
        Notification older = shown(1);
        // Inflates the custom content view into a throwaway parent so its texts can be read: app
        // name, then the alert.
        View content = older.contentView.apply(AppDriver.app(), new FrameLayout(AppDriver.app()));
        assertEquals(Arrays.asList(AppDriver.app().getString(R.string.app_name), "新品到店"), AppDriver.texts(content));
        // Each notification opens its own product, the older one too.
        assertOpensProduct(older, "10002");
        assertOpensProduct(shown(2), "10007");

        // A message of another kind opens nothing.
        push(JPushInterface.ACTION_MESSAGE_RECEIVED, 3, "新品到店", "{\"msgtype\":\"2\",\"objectid\":\"5\"}");
        open(shown(3));
        assertNull(AppDriver.nextIntent());
    }

    @Test
    public void productPushOpensNothingWhenSignedOut() throws Exception {
        AppDriver.launchToMain(null, null);
        // Signed out, a product push still posts a notification, but opening it starts nothing.
        push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, 4, "新品到店", "{\"msgtype\":\"1\",\"objectid\":\"10002\"}");
        open(shown(4));
        assertNull(AppDriver.nextIntent());
    }
}
