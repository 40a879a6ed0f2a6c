// Stand-in for the Baidu Location SDK (com.baidu.location), which can't be had here:
// the callback that receives fixes.
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
