package com.amap.api.services.weather;

/** Stand-in for the AMap search SDK's live weather result, which no registry serves here. */
public class LocalWeatherLiveResult {
    private final LocalWeatherLive liveResult;

    public LocalWeatherLiveResult(LocalWeatherLive liveResult) {
        this.liveResult = liveResult;
    }

    public LocalWeatherLive getLiveResult() { return liveResult; }
}
