// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which can't be had here:
// what is added to the map. MarkerOptions is the only kind the app adds.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    abstract Marker createMarker();
}
