package com.amap.api.services.help;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.amap.api.services.core.LatLonPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap search SDK's input tips, which no registry serves here. It asks the
 * platform's Geocoder on a new thread and answers on the main looper with code 1000: a Tip for
 * each address found, or an empty list.
 */
public class Inputtips {
    public interface InputtipsListener {
        void onGetInputtips(List<Tip> tips, int rCode);
    }

    private final Context context;
    private final InputtipsQuery query;
    private InputtipsListener listener;

    public Inputtips(Context context, InputtipsQuery query) {
        this.context = context;
        this.query = query;
    }

    public void setInputtipsListener(InputtipsListener listener) {
        this.listener = listener;
    }

    public void requestInputtipsAsyn() {
        new Thread(() -> {
            List<Tip> tips = new ArrayList<>();
            try {
                List<Address> found = new Geocoder(context).getFromLocationName(query.keyword, 10);
                if (found != null) {
                    for (Address a : found) {
                        tips.add(new Tip(a.getFeatureName(), new LatLonPoint(a.getLatitude(), a.getLongitude())));
                    }
                }
            } catch (IOException e) {
                // No geocoding service: answered as nothing found.
                Log.w("Inputtips", e);
            }
            // Success code 1000 comes even after geocoding fails; the real Inputtips then gives an
            // error code.
            new Handler(Looper.getMainLooper()).post(() -> listener.onGetInputtips(tips, 1000));
        }).start();
    }
}
