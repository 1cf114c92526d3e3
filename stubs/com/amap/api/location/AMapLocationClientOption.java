package com.amap.api.location;

/**
 * Stand-in for the AMap location SDK's client options, which no registry serves here. Only the
 * interval and the address lookup act on the stand-in client, which uses GPS alone.
 */
public class AMapLocationClientOption {
    public enum AMapLocationMode { Hight_Accuracy }

    public enum AMapLocationProtocol { HTTP }

    private long interval = 2000L;
    private boolean needAddress;

    public long getInterval() { return interval; }
    public void setInterval(long interval) { this.interval = interval; }

    public boolean isNeedAddress() { return needAddress; }
    public void setNeedAddress(boolean needAddress) { this.needAddress = needAddress; }

    // Settings that the stand-in client does not act on: it takes continuous GPS updates only.
    public void setLocationMode(AMapLocationMode mode) { }
    public void setGpsFirst(boolean gpsFirst) { }
    public void setHttpTimeOut(long timeout) { }
    public void setOnceLocation(boolean once) { }
    public void setOnceLocationLatest(boolean onceLatest) { }
    public static void setLocationProtocol(AMapLocationProtocol protocol) { }
    public void setSensorEnable(boolean enable) { }
    public void setWifiScan(boolean wifiScan) { }
    public void setLocationCacheEnable(boolean enable) { }
    public void setDeviceModeDistanceFilter(float distance) { }
}
