package com.amap.api.services.weather;

/**
 * Stand-in for the AMap search SDK's weather query, which no registry serves here. The stand-in
 * search has no weather service, so it reads nothing from the query.
 */
public class WeatherSearchQuery {
    public WeatherSearchQuery(String city, int type) {
    }
}
