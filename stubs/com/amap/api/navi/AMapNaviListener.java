/*
 * A listener that leaves callbacks out compiles against these empty defaults. Against the SDK's
 * interface it would fail to compile, because that interface declares its callbacks abstract.
 */
package com.amap.api.navi;

import com.amap.api.navi.model.AMapCalcRouteResult;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapModelCross;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapNaviCross;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.AMapNaviRouteNotifyData;
import com.amap.api.navi.model.AMapNaviTrafficFacilityInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AimLessModeCongestionInfo;
import com.amap.api.navi.model.AimLessModeStat;
import com.amap.api.navi.model.NaviInfo;
import com.autonavi.tbt.TrafficFacilityInfo;

/**
 * Stand-in for the AMap navigation SDK's listener, which no registry serves here. Every callback
 * has an empty default, so a listener implements only those it uses.
 */
public interface AMapNaviListener {
    default void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo info) { }
    default void OnUpdateTrafficFacility(TrafficFacilityInfo info) { }
    default void OnUpdateTrafficFacility(AMapNaviTrafficFacilityInfo[] infos) { }
    default void hideCross() { }
    default void hideLaneInfo() { }
    default void hideModeCross() { }
    default void notifyParallelRoad(int type) { }
    default void onArriveDestination() { }
    default void onArrivedWayPoint(int wayPointIndex) { }
    default void onCalculateRouteFailure(int errorCode) { }
    default void onCalculateRouteFailure(AMapCalcRouteResult result) { }
    default void onCalculateRouteSuccess(AMapCalcRouteResult result) { }
    default void onCalculateRouteSuccess(int[] routeIds) { }
    default void onEndEmulatorNavi() { }
    default void onGetNavigationText(int type, String text) { }
    default void onGetNavigationText(String text) { }
    default void onGpsOpenStatus(boolean opened) { }
    default void onInitNaviFailure() { }
    default void onInitNaviSuccess() { }
    default void onLocationChange(AMapNaviLocation location) { }
    default void onNaviInfoUpdate(NaviInfo info) { }
    default void onNaviInfoUpdated(AMapNaviInfo info) { }
    default void onNaviRouteNotify(AMapNaviRouteNotifyData data) { }
    default void onPlayRing(int ring) { }
    default void onReCalculateRouteForTrafficJam() { }
    default void onReCalculateRouteForYaw() { }
    default void onServiceAreaUpdate(AMapServiceAreaInfo[] infos) { }
    default void onStartNavi(int naviType) { }
    default void onTrafficStatusUpdate() { }
    default void showCross(AMapNaviCross cross) { }
    default void showLaneInfo(AMapLaneInfo info) { }
    default void showLaneInfo(AMapLaneInfo[] infos, byte[] laneBackground, byte[] laneRecommended) { }
    default void showModeCross(AMapModelCross cross) { }
    default void updateAimlessModeCongestionInfo(AimLessModeCongestionInfo info) { }
    default void updateAimlessModeStatistics(AimLessModeStat stat) { }
    default void updateCameraInfo(AMapNaviCameraInfo[] infos) { }
    default void updateIntervalCameraInfo(AMapNaviCameraInfo from, AMapNaviCameraInfo to, int state) { }
}
