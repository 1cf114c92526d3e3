package com.amap.api.services.weather;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the AMap search SDK's weather search, which no registry serves here. With no
 * weather service behind it, it answers each search on the main looper with code 1000 and no data.
 */
public class WeatherSearch {
    public interface OnWeatherSearchListener {
        void onWeatherLiveSearched(LocalWeatherLiveResult result, int rCode);

        void onWeatherForecastSearched(LocalWeatherForecastResult result, int rCode);
    }

    private OnWeatherSearchListener listener;

    public WeatherSearch(Context context) {
    }

    public void setOnWeatherSearchListener(OnWeatherSearchListener listener) {
        this.listener = listener;
    }

    public void setQuery(WeatherSearchQuery query) {
    }

    public void searchWeatherAsyn() {
        // This always calls the live callback, even for a forecast query, unlike AMap.
        new Handler(Looper.getMainLooper()).post(
                () -> listener.onWeatherLiveSearched(new LocalWeatherLiveResult(null), 1000));
    }
}
