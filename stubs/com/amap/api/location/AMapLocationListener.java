package com.amap.api.location;

/** Stand-in for the AMap location SDK's listener, which no registry serves here. */
public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
