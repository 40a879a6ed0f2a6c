/*
 * Shows a Baidu map centred on the device's location and, once a fix arrives, either plots nearby
 * shops as markers or, when opened from an order, fetches one shop's position and hands a driving
 * route to the Baidu route planner. onCreate builds the map and starts locating, and
 * onReceiveLocation stores the fix, picks the branch from the boolean intent extra, and stops
 * locating. Tapping a marker builds an info window, and building it records the tapped shop and
 * its position in shared fields that the window's navigation and shop buttons read later. A
 * loading dialog is shown while locating and during each request, and is dismissed in the
 * callbacks.
 */
package com.welretra.taojibijiashenqi.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrario.okhttp.BaseResponseHandler;
import com.zenrario.okhttp.RequestParams;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.route.BaiduMapRoutePlan;
import com.baidu.mapapi.utils.route.RouteParaOption;
import com.welretra.taojibijiashenqi.BaseLocationActivity;
import com.welretra.taojibijiashenqi.R;
import com.welretra.taojibijiashenqi.bean.MarkerInfo;
import com.welretra.taojibijiashenqi.http.HttpContents;
import com.welretra.taojibijiashenqi.http.HttpHelper;
import com.welretra.taojibijiashenqi.util.ZteUtil;
import com.welretra.taojibijiashenqi.widget.dialog.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own button clicks and taps on the map; marker taps use a separate listener set in
 * initEvent.
 */
@SuppressLint({"ResourceAsColor", "InflateParams"})
public class MapNetActivity extends BaseLocationActivity implements View.OnClickListener, BaiduMap.OnMapClickListener {

    protected static final String TAG = "MapNetActivity";
    private BaiduMap mBaiduMap;
    private MapView mMapView;
    // Links each marker to its shop data by position. The key is the LatLng given to
    // MarkerOptions.position, and the lookup key is Marker.getPosition(); markers are not
    // draggable, so the two stay equal.
    private Map<LatLng, MarkerInfo> mMakerMap = new HashMap<LatLng, MarkerInfo>();
    /**
     * 当前点击的标记点附加的键值对
     */
    private MarkerInfo currentMarkerInfo = null;
    // Page number sent with the nearby-shop query; temporaryIndex keeps the value it had before
    // the last query so that a failed request can restore it.
    private int pageIndex = 1;
    private int temporaryIndex = 1;
    // Last accepted fix, null until onReceiveLocation accepts one; onStartNavi checks it before
    // building a route.
    private BDLocation mLocation = null;

    // 定位相关
    private MyLocationConfiguration.LocationMode mCurrentMode;
    private boolean isFirstLoc = true; // 是否首次定位
    // Icon for the my-location layer, reused whenever the location mode changes and recycled in
    // onDestroy.
    private BitmapDescriptor mCurrentMarker = null;

    // Set by getInfoWindowView to the tapped marker's position; it stays null until a marker is
    // tapped.
    private LatLng endLatLng = null; //结束导航的点
    //是否从订单进入导航
    private boolean isOther = false;

    // Must run before initEvent and before locating starts, since both use mBaiduMap; it starts in
    // NORMAL mode at zoom level 14, with the built-in zoom buttons hidden and the my-location
    // layer on.
    private void initBMap() {
        mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
        mMapView = (MapView) findViewById(R.id.bmap_view);
        mMapView.showZoomControls(false);
        mBaiduMap = mMapView.getMap();

        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.zoomTo(14);
        mBaiduMap.setMapStatus(mapStatusUpdate);
        //设置地图点击监听事件
        mBaiduMap.setOnMapClickListener(this);

        // 开启定位图层
        mBaiduMap.setMyLocationEnabled(true);
        // 设置定位图标
        mCurrentMarker = BitmapDescriptorFactory.fromResource(R.drawable.location_my_icon);
        // The true argument turns on direction display for the my-location icon.
        mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mapnet);
        // mContext is used by onClick and the HTTP failure handlers, so it is set before any
        // listener can fire.
        mContext = this;
        ((TextView) findViewById(R.id.tv_top_title)).setText(getString(R.string.strongholds_title));
        ImageButton back = (ImageButton) findViewById(R.id.iv_top_left);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        // A true "boolean" extra means the screen was opened from an order; the store id for that
        // case is read later from the "string" extra in onOrderInfo.
        Intent intent = getIntent();
        if (intent != null) {
            isOther = intent.getBooleanExtra("boolean", false);
        }

        // This dialog stays up until the first location callback dismisses it.
        LoadingDialog.showProgressDialog(this);
        this.initBMap();
        findViewById(R.id.request_location).setOnClickListener(this);
        // Location is requested only after the map exists, so onReceiveLocation can draw on it.
        onStartLocation();
        initEvent();
    }

    private void initEvent() {
        //添加Marker点击事件的监听
        mBaiduMap.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(final Marker marker) {
                // The marker's position is the key used in mMakerMap, so getInfoWindowView can
                // find the shop by it; each tap builds a fresh info window.
                LatLng latLng = marker.getPosition();
                // 创建InfoWindow展示的view
                // 定义用于显示该InfoWindow的坐标点

                InfoWindow currentInfoWindow = new InfoWindow(getInfoWindowView(latLng), latLng, -77);
                mBaiduMap.showInfoWindow(currentInfoWindow);
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // One handler serves the title bar's back button, the location button and the two buttons
        // inside the info window, telling them apart by view id.
        switch (v.getId()) {
            case R.id.request_location://请求定位
                onLocation();//定位
                break;
            // The navigation and shop buttons exist only inside an info window, so a marker tap
            // has already set currentMarkerInfo and endLatLng by the time either is clicked.
            case R.id.ll_navigation:
                onStartNavi();
                break;
            case R.id.ll_shop:
                // The shop page address is URL_SHOP followed by a fixed path and the store id. For
                // example, store id 42 gives URL_SHOP + "/ydsaleclub/ztewd/42.html". Any exception
                // while building or starting the intent is printed and the click is ignored.
                try {
                    Intent intent = new Intent();
                    intent.setClass(mContext, WebActivity_.class);
                    intent.putExtra("title", currentMarkerInfo.getName());
                    intent.putExtra("url", HttpContents.URL_SHOP + "/ydsaleclub/ztewd/" + currentMarkerInfo.getStoreid() + ".html");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.iv_top_left:
                finishWithAnim();
                break;
            default:
                break;
        }
    }

    /**
     * 切换定位图层模式
     */
    private void onLocation() {
        // Each tap moves the my-location layer one step around the cycle NORMAL to FOLLOWING to
        // COMPASS and back to NORMAL, rebuilding the configuration with the same icon.
        switch (mCurrentMode) {
            case NORMAL:
                mCurrentMode = MyLocationConfiguration.LocationMode.FOLLOWING;
                mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
                break;
            case COMPASS://罗盘
                mCurrentMode = MyLocationConfiguration.LocationMode.NORMAL;
                mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
                break;
            case FOLLOWING://定位跟随状态
                mCurrentMode = MyLocationConfiguration.LocationMode.COMPASS;
                mBaiduMap.setMyLocationConfigeration(new MyLocationConfiguration(mCurrentMode, true, mCurrentMarker));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onAfterView() {
    }

    /**
     * 定位SDK监听函数
     */
    @Override
    public void onReceiveLocation(BDLocation location) {
        Log.i(TAG, "定位结束BDLocation：  " + location);
        LoadingDialog.dismissProgressDialog();
        // map view 销毁后不在处理新接收的位置; a failed fix is no position either.
        if (!isFix(location) || mMapView == null) {
            showToast(getString(R.string.location_failure));
            new AlertDialog.Builder(this).setMessage(getString(R.string.location_failure_msg))
                    .setNegativeButton(getString(R.string.myinfo_exit), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finishWithAnim();
                        }
                    })
                    .setNeutralButton(getString(R.string.request_location), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            requestLocation();
                        }
                    })
                    .create().show();
            return;
        }
        // Stored before the branch because onNearShop and onStartNavi read mLocation rather than
        // the parameter.
        mLocation = location;
        // Only one of the two queries runs per accepted fix: either the order's store position, or
        // the nearby-shop list reset to page 1.
        if (isOther) {//从订单列表进入导航
            LoadingDialog.showProgressDialog(this);
            onOrderInfo(location);
        } else {
            LoadingDialog.showProgressDialog(this);
            onNearShop(false);
        }

        // Direction is fixed at 100 rather than read from a sensor; accuracy and coordinates come
        // from the fix.
        MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius()).
                // 此处设置开发者获取到的方向信息，顺时针0-360
                        direction(100).latitude(location.getLatitude())
                .longitude(location.getLongitude()).build();

        mBaiduMap.setMyLocationData(locData);
        // Only the first accepted fix recentres the map, so later fixes move the location dot
        // without moving the view.
        if (isFirstLoc) {
            this.isFirstLoc = false;
            LatLng ll = new LatLng(location.getLatitude(), location.getLongitude());
            MapStatusUpdate statusUpdate = MapStatusUpdateFactory.newLatLng(ll);
            mBaiduMap.animateMapStatus(statusUpdate);
        }
        // Locating is stopped once a fix is accepted, so each accepted fix triggers at most one
        // shop query.
        this.onStopLocation();//关闭定位
    }

    /**
     * 创建标记点
     */
    private void createOverlay(JSONObject jsonObject) {
        try {
            double lng = jsonObject.getDouble("Lng");
            double lat = jsonObject.getDouble("Lat");
            String storeid = jsonObject.getString("Id");
            String name = jsonObject.getString("Name");
            String address = jsonObject.getString("Address");
            LatLng ll = new LatLng(lat, lng);
            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromResource(R.drawable.shop_map_icon);// 显示图片
            if (ll != null) {
                OverlayOptions option = new MarkerOptions().position(ll).icon(bitmap).zIndex(9) // 设置marker所在层级
                        .draggable(false);

                if (option != null && mBaiduMap != null && mMakerMap != null) {
                    mBaiduMap.addOverlay(option);
                    mMakerMap.put(ll, new MarkerInfo(storeid, name, address));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动导航
     */
    private void onStartNavi() {//如果没有定位成功就不能开始导航
        if (mLocation == null) {
            showToast(R.string.navi_local_fail);
            return;
        }
        if (endLatLng == null) {
            showToast(R.string.navi_shop_fail);
            return;
        }
        // First tries to open the driving route through the bdapp scheme URL built from the fix
        // and the tapped shop. If starting that intent throws, for example because no app handles
        // the scheme, it falls back to RouteParaOption with the same start and end, but only when
        // ZteUtil.hasBrowser reports a browser.
        try {
            // 通过百度地图应用的Scheme发起驾车路线规划
            StringBuffer sb = new StringBuffer();
            // For a fix at 30.5, 114.3 and a shop at 30.6, 114.4, the origin part reads
            // latlng:30.5,114.3 and the destination part reads latlng:30.6,114.4, each followed by
            // |name: and the place name.
            String url = sb.append("bdapp://map/direction?origin=latlng:" + mLocation.getLatitude() + "," + mLocation.getLongitude() +
                    "|name:" + mLocation.getAddrStr() + "&destination=latlng:" + endLatLng.latitude + "," + endLatLng.longitude +
                    "|name:" + currentMarkerInfo.getName() + "&mode=driving&src=baidu|baidu").toString();
            Uri data = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, data);
            startActivity(intent);
        } catch (Exception e) {
            if (ZteUtil.hasBrowser(mContext)) {//如果手机有浏览器就可以跳转到百度地图
                // 构建起点终点信息，调用开启百度地图路线导航的方法
                LatLng start = new LatLng(mLocation.getLatitude(), mLocation.getLongitude());

                RouteParaOption para = new RouteParaOption()
                        .startPoint(start)
                        .endPoint(endLatLng)
                        .startName(mLocation.getAddrStr())
                        .endName(currentMarkerInfo.getName());

                // A false result from openBaiduMapDrivingRoute is reported to the user as a launch
                // failure toast.
                boolean isNavi = BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, getApplicationContext());
                if (!isNavi) {
                    showToast("启动导航失败，请稍后重试！");
                }
            } else {
                showToast("启动导航失败，请下载百度地图应用或者安装浏览器后重试！");
            }

        }
    }

    /**
     * 标注点的bar条
     */
    private View getInfoWindowView(LatLng latLng) {
        endLatLng = latLng;
        currentMarkerInfo = mMakerMap.get(latLng);
        String name = currentMarkerInfo.getName();
        if (!TextUtils.isEmpty(name)) {
            if (name.equalsIgnoreCase("null")) {
                name = "";
            }
        }
        String address = currentMarkerInfo.getAddress();
        if (!TextUtils.isEmpty(address)) {
            if (address.equalsIgnoreCase("null")) {
                address = "";
            }
        }
        View infoWindowView = LayoutInflater.from(this).inflate(R.layout.layout_info_window, null);

        LinearLayout ll_navigation = (LinearLayout) infoWindowView.findViewById(R.id.ll_navigation);
        LinearLayout ll_shop = (LinearLayout) infoWindowView.findViewById(R.id.ll_shop);
        TextView tv_name = (TextView) infoWindowView.findViewById(R.id.tv_name);
        TextView tv_address = (TextView) infoWindowView.findViewById(R.id.tv_address);
        tv_name.setText(name);
        tv_address.setText(address);

        // Both buttons go to this activity's onClick, which tells them apart by view id.
        ll_shop.setOnClickListener(this);
        ll_navigation.setOnClickListener(this);

        return infoWindowView;
    }

    // Requests the position of the store whose id came in the "string" extra and, on success,
    // opens a Baidu driving route from the given fix to that store; in this path the store never
    // appears as a marker.
    private void onOrderInfo(final BDLocation location) {
        LoadingDialog.showProgressDialog(this);
        Intent intent = getIntent();
        if (intent != null) {//====获取经销商的坐标
            RequestParams params = new RequestParams();
            params.put("storeId", intent.getStringExtra("string"));//===经销商id
            HttpHelper.loadHttpData("/StoreServer/Store/GetStorePosition",  //服务器请求URL
                    params, // 请求参数
                    new BaseResponseHandler() {//请求结果
                        @Override
                        public void onSuccess(int responseCode, String responseString) {

                            Log.i(TAG, "onSuccess：  " + responseString);
                            Log.i(TAG, "onSuccess code：  " + responseCode);
                            if (HttpHelper.isSuccess(MapNetActivity.this, responseString, true)) {
                                try {
                                    // Data holds the store object; it is read as text and then
                                    // parsed as its own JSON object with Lng, Lat and Name.
                                    String dataStr = new JSONObject(responseString).getString("Data");
                                    Log.i(TAG, "onSuccess dataStr：  " + dataStr);
                                    JSONObject data = new JSONObject(dataStr);

                                    double lng = data.getDouble("Lng");
                                    double lat = data.getDouble("Lat");
                                    String name = data.getString("Name");
                                    // Every coordinate must be above zero. For example, lat 22.5
                                    // and lng 113.9 pass, while a latitude of 0 or a negative
                                    // longitude, for either the store or the fix, gets the error
                                    // toast instead of a route.
                                    if (lng > 0 && lat > 0 && location.getLatitude() > 0 && location.getLongitude() > 0) {

                                        // 构建起点终点信息，调用开启百度地图路线导航的方法
                                        LatLng pt_start = new LatLng(location.getLatitude(), location.getLongitude());
                                        LatLng pt_end = new LatLng(lat, lng);

                                        RouteParaOption para = new RouteParaOption()
                                                .startPoint(pt_start)
                                                .endPoint(pt_end)
                                                .startName(location.getAddrStr())
                                                .endName(name);

                                        // Launch errors are caught here so they show their own
                                        // toast rather than going to the JSON error branch.
                                        try {
                                            BaiduMapRoutePlan.openBaiduMapDrivingRoute(para, getApplicationContext());
                                        } catch (Exception e) {
                                            showToast("启动导航异常！");
                                            Log.e("BaiduMap", "" + e.getMessage());
                                        }
                                    } else {
                                        showToast("起始点经纬度错误！");
                                    }
                                } catch (JSONException e) {
                                    showToast(e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int responseCode, String responseString) {
                            super.onFailure(responseCode, responseString);
                            Log.e(TAG, "onFailure ：  " + responseString);
                            Log.e(TAG, "onFailure code：  " + responseCode);
                            HttpHelper.httpFailure(mContext, responseCode, responseString);
                        }

                        @Override
                        public void onFinish() {
                            super.onFinish();
                            LoadingDialog.dismissProgressDialog();
                        }
                    });
        } else {
            showToast("获取店铺ID失败！");
        }

    }

    /**
     * 查询附近的门店
     * loadMore
     */
    private void onNearShop(boolean isLoadMore) {
        LoadingDialog.showProgressDialog(this);
        if (isLoadMore) {
            temporaryIndex = pageIndex;
            pageIndex += 1;
        } else {
            temporaryIndex = pageIndex;
            pageIndex = 1;
        }
        double lng = mLocation.getLongitude();
        double lat = mLocation.getLatitude();
        RequestParams params = new RequestParams();
        params.put("pageSize", 30);// 每页条数
        params.put("pageIndex", pageIndex);// 页码
        params.put("lat", lat);// 纬度
        params.put("lng", lng);// 经度

        HttpHelper.loadHttpData(
                "/StoreServer/Store/GetMapStores",  //服务器请求URL
                params, // 请求参数
                new BaseResponseHandler() {//请求结果
                    @Override
                    public void onSuccess(int responseCode, String responseString) {

                        Log.i(TAG, "onSuccess：  " + responseString);
                        if (HttpHelper.isSuccess(responseString)) {
                            try {
                                JSONObject resultObject = new JSONObject(responseString);
                                JSONArray dataArray = resultObject.getJSONArray("Data");
                                int dataLength = dataArray.length();
                                // An empty page leaves the current lookup entries as they are; a
                                // non-empty page clears them before adding the new stores.
                                if (dataLength > 0) {
                                    mMakerMap.clear();
                                    for (int j = 0; j < dataLength; j++) {
                                        JSONObject jsonObject = dataArray.getJSONObject(j);
                                        createOverlay(jsonObject);//标记点
                                    }
                                }
                            } catch (JSONException e) {
                                pageIndex = temporaryIndex;
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int responseCode, String responseString) {
                        super.onFailure(responseCode, responseString);
                        Log.e(TAG, "onFailure：  " + responseString);
                        pageIndex = temporaryIndex;
                        HttpHelper.httpFailure(mContext, responseCode, responseString);
                    }

                    @Override
                    public void onFinish() {
                        Log.i(TAG, "============onFinish");
                        super.onFinish();
                        LoadingDialog.dismissProgressDialog();
                    }
                });
    }

    @Override
    protected void onResume() {
        // Keeps the MapView's lifecycle in step with the activity's.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The my-location icon is released only after the map view has been destroyed.
        mMapView.onDestroy();
        mCurrentMarker.recycle();
        super.onDestroy();
    }

    @Override
    public void onMapClick(LatLng point) {//点击地图隐藏信息窗
        // A tap on the map closes the open info window.
        mBaiduMap.hideInfoWindow();
    }

    @Override
    public boolean onMapPoiClick(MapPoi poi) {
        // POI taps are not handled here.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are only logged; nothing here acts on them.
        super.onActivityResult(requestCode, resultCode, data);
        Log.e("onActivityResult", "=====requestCode：   " + requestCode);
        Log.e("onActivityResult", "=====resultCode：   " + resultCode);
        Log.e("onActivityResult", "=====data：   " + data);
    }


}
