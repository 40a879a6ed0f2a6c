// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which can't be had here:
// the map view. It draws no map; it is a real view (inflatable from XML) that shows the
// open InfoWindow's view as its child.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap(this);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /** The screen is gone: the real map frees its resources here; this one has none. */
    public void onDestroy() {
    }
}
