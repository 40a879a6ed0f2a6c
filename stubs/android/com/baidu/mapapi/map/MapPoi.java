// Stand-in for the Baidu Map SDK (com.baidu.mapapi.map), which can't be had here:
// a point of interest on the map (the stand-in map has none).
package com.baidu.mapapi.map;

public class MapPoi {
}
