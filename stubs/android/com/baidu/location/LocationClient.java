// Stand-in for the Baidu Location SDK (com.baidu.location), which can't be had here.
// It is a device that reports the position given by the system property "stub.location"
// = "lat,lng,address,city" (default: Shenzhen, below); the value "none" reports no fix (null),
// "error" a failed fix as the SDK reports it (type TypeCriteriaException, no position).
// start() delivers one fix and requestLocation() another, each asynchronously on the main
// thread (posted to a main-looper Handler) and only while the client is started.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    public static final String PROPERTY = "stub.location";
    public static final String DEFAULT_LOCATION = "22.5431,114.0579,广东省深圳市福田区深南大道1号,深圳市";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private boolean started = false;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BDLocation location = currentLocation();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(location);
            }
        }
    };

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void start() {
        started = true;
        handler.post(deliver);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(deliver);
    }

    public boolean isStarted() {
        return started;
    }

    /** 0: a fix will be delivered; 1: the client is not started. */
    public int requestLocation() {
        if (!started) {
            return 1;
        }
        handler.post(deliver);
        return 0;
    }

    /** The position of this device: from the system property, null for "none", a failed fix for "error". */
    public static BDLocation currentLocation() {
        String value = System.getProperty(PROPERTY, DEFAULT_LOCATION);
        if ("none".equals(value)) {
            return null;
        }
        BDLocation location = new BDLocation();
        if ("error".equals(value)) {
            location.setLocType(BDLocation.TypeCriteriaException);
            location.setLatitude(Double.MIN_VALUE);
            location.setLongitude(Double.MIN_VALUE);
            return location;
        }
        String[] parts = value.split(",", 4);
        location.setLocType(BDLocation.TypeNetWorkLocation);
        location.setLatitude(Double.parseDouble(parts[0].trim()));
        location.setLongitude(Double.parseDouble(parts[1].trim()));
        location.setRadius(30f);
        location.setAddrStr(parts.length > 2 ? parts[2] : "");
        location.setCity(parts.length > 3 ? parts[3] : "");
        return location;
    }
}
