// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: a position fix
// as LocationClient delivers it.
package com.baidu.location;

public class BDLocation {

    private final double latitude;
    private final double longitude;
    private final String addrStr;

    public BDLocation(double latitude, double longitude, String addrStr) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.addrStr = addrStr;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** The address, or null when the option's address type is not "all". */
    public String getAddrStr() {
        return addrStr;
    }
}
