package com.amap.api.navi.model;

/** Stand-in for the AMap navigation SDK's AMapModelCross, which no registry serves here; the stand-in engine sends none. */
public class AMapModelCross {
}
