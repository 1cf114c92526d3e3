package com.autonavi.tbt;

/** Stand-in for the AMap navigation SDK's TrafficFacilityInfo, which no registry serves here; the stand-in engine sends none. */
public class TrafficFacilityInfo {
}
