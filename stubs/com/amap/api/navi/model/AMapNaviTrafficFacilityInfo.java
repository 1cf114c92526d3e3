package com.amap.api.navi.model;

/** Stand-in for the AMap navigation SDK's traffic facility report, which no registry serves here. */
public class AMapNaviTrafficFacilityInfo {
    private final int broadcastType;
    private final int distance;
    private final int limitSpeed;
    private final double coorX;
    private final double coorY;

    public AMapNaviTrafficFacilityInfo(int broadcastType, int distance, int limitSpeed, double coorX, double coorY) {
        this.broadcastType = broadcastType;
        this.distance = distance;
        this.limitSpeed = limitSpeed;
        this.coorX = coorX;
        this.coorY = coorY;
    }

    public int getBroadcastType() { return broadcastType; }
    public int getDistance() { return distance; }
    public int getLimitSpeed() { return limitSpeed; }
    /** Longitude. */
    public double getCoorX() { return coorX; }
    /** Latitude. */
    public double getCoorY() { return coorY; }
}
