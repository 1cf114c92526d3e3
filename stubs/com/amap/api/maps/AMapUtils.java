package com.amap.api.maps;

import android.location.Location;

import com.amap.api.maps.model.LatLng;

/** Stand-in for the AMap map SDK's utilities, which no registry serves here. */
public class AMapUtils {
    /** The distance between two points in metres. */
    public static float calculateLineDistance(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }
}
