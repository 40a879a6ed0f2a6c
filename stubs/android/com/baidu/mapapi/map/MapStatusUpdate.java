// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which can't be had here:
// a change of the map's zoom or centre.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {

    /** The zoom level, or 0 when this update moves the centre. */
    public final float zoom;
    /** The new centre, or null when this update zooms. */
    public final LatLng target;

    MapStatusUpdate(float zoom, LatLng target) {
        this.zoom = zoom;
        this.target = target;
    }
}
