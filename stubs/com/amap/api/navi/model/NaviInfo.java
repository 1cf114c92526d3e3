package com.amap.api.navi.model;

/** Stand-in for the AMap navigation SDK's guidance step report, which no registry serves here. */
public class NaviInfo {
    private final String currentRoadName;
    private final String nextRoadName;
    private final int curStepRetainDistance;
    private final int iconType;

    public NaviInfo(String currentRoadName, String nextRoadName, int curStepRetainDistance, int iconType) {
        this.currentRoadName = currentRoadName;
        this.nextRoadName = nextRoadName;
        this.curStepRetainDistance = curStepRetainDistance;
        this.iconType = iconType;
    }

    public String getCurrentRoadName() { return currentRoadName; }
    public String getNextRoadName() { return nextRoadName; }
    /** Metres left in the current step. */
    public int getCurStepRetainDistance() { return curStepRetainDistance; }
    public int getIconType() { return iconType; }
}
