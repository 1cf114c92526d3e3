package com.amap.api.navi.model;

/** Stand-in for the AMap navigation SDK's lane report, which no registry serves here. 255 marks no lane. */
public class AMapLaneInfo {
    public int laneCount;
    public int[] backgroundLane;
    public int[] frontLane;

    public AMapLaneInfo(int laneCount, int[] backgroundLane, int[] frontLane) {
        this.laneCount = laneCount;
        this.backgroundLane = backgroundLane;
        this.frontLane = frontLane;
    }
}
