// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves; see LocationClient.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);

    /** Points of interest near the fix; the stand-in has none to give. */
    void onReceivePoi(BDLocation location);
}
