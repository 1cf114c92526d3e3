package com.amap.api.navi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.navi.model.NaviLatLng;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the AMap navigation SDK's engine, which no registry serves here. It does no
 * routing or guidance: it keeps its listeners and reports route calculation and the start of
 * guidance to them, later, on the main looper.
 */
public class AMapNavi {
    private static AMapNavi instance;

    private final CopyOnWriteArrayList<AMapNaviListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AMapNavi getInstance(Context context) {
        if (instance == null) {
            instance = new AMapNavi();
        }
        return instance;
    }

    public void addAMapNaviListener(AMapNaviListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeAMapNaviListener(AMapNaviListener listener) {
        listeners.remove(listener);
    }

    // No positions, aimless-mode data or guidance come from this stand-in, so these change nothing.
    public void setIsUseExtraGPSData(boolean use) { }
    public void startAimlessMode(int type) { }
    public void stopAimlessMode() { }
    public void stopNavi() { }
    public void setReCalculateRouteForTrafficJam(boolean recalculate) { }
    public void setCarNumber(String province, String number) { }

    /** Drops the listeners; the next getInstance makes a new engine. */
    public void destroy() {
        listeners.clear();
        forget(this);
    }

    private static synchronized void forget(AMapNavi navi) {
        if (instance == navi) {
            instance = null;
        }
    }

    /** The route preferences as one strategy value, one bit each. */
    public int strategyConvert(boolean congestion, boolean avoidSpeed, boolean cost, boolean highSpeed,
                               boolean multipleRoute) {
        return (congestion ? 1 : 0) | (avoidSpeed ? 2 : 0) | (cost ? 4 : 0) | (highSpeed ? 8 : 0)
                | (multipleRoute ? 16 : 0);
    }

    /** Reports one route (id 1), or failure (error 1) when the start or the end is missing. */
    public boolean calculateDriveRoute(List<NaviLatLng> from, List<NaviLatLng> to, List<NaviLatLng> wayPoints,
                                       int strategy) {
        // The real engine plans routes between the points. This one only checks that a start and
        // an end are present, and always reports route 1.
        final boolean ok = from != null && !from.isEmpty() && to != null && !to.isEmpty();
        report(listener -> {
            if (ok) {
                listener.onCalculateRouteSuccess(new int[] {1});
            } else {
                listener.onCalculateRouteFailure(1);
            }
        });
        return ok;
    }

    public boolean startNavi(int naviType) {
        report(listener -> listener.onStartNavi(naviType));
        return true;
    }

    private interface Call {
        void on(AMapNaviListener listener);
    }

    /** Calls each listener registered at delivery time, on the main looper. */
    private void report(Call call) {
        mainHandler.post(() -> {
            for (AMapNaviListener listener : listeners) {
                call.on(listener);
            }
        });
    }
}
