// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which can't be had here:
// a marker image, given by its drawable resource.
package com.baidu.mapapi.map;

public class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** The real one frees its bitmap here; this one has none. */
    public void recycle() {
    }
}
