package com.amap.api.services.weather;

/** Stand-in for the AMap search SDK's live weather, which no registry serves here; the stand-in search returns none. */
public class LocalWeatherLive {
}
