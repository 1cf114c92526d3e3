package com.amap.api.navi.model;

/** Stand-in for the AMap navigation SDK's AMapNaviRouteNotifyData, which no registry serves here; the stand-in engine sends none. */
public class AMapNaviRouteNotifyData {
}
