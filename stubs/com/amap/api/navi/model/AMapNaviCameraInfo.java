package com.amap.api.navi.model;

/** Stand-in for the AMap navigation SDK's speed camera report, which no registry serves here. */
public class AMapNaviCameraInfo {
    private final int cameraType;
    private final int cameraDistance;
    private final int cameraSpeed;
    private final double x;
    private final double y;
    private final int[] speed;

    public AMapNaviCameraInfo(int cameraType, int cameraDistance, int cameraSpeed, double x, double y, int[] speed) {
        this.cameraType = cameraType;
        this.cameraDistance = cameraDistance;
        this.cameraSpeed = cameraSpeed;
        this.x = x;
        this.y = y;
        this.speed = speed;
    }

    public int getCameraType() { return cameraType; }
    public int getCameraDistance() { return cameraDistance; }
    public int getCameraSpeed() { return cameraSpeed; }
    /** Longitude. */
    public double getX() { return x; }
    /** Latitude. */
    public double getY() { return y; }
    /** Speed limits of an interval camera. */
    public int[] getSpeed() { return speed; }
}
