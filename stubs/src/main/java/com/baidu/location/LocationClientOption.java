// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves; see LocationClient.
package com.baidu.location;

/** What a LocationClient asks for. Coordinates pass through as the platform gives them, whatever the type. */
public class LocationClientOption {

    boolean openGps;
    String coorType;
    String addrType;
    boolean disableCache;
    int priority;
    int scanSpan;

    /** Whether the GPS provider may be used besides the network. */
    public void setOpenGps(boolean openGps) {
        this.openGps = openGps;
    }

    public void setCoorType(String coorType) {
        this.coorType = coorType;
    }

    /** "all" gives each fix an address. */
    public void setAddrType(String addrType) {
        this.addrType = addrType;
    }

    public void disableCache(boolean disableCache) {
        this.disableCache = disableCache;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /** The interval between fixes in milliseconds. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
