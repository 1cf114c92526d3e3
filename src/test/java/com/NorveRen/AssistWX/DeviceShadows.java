/*
 * Robolectric shadows for two platform classes. The LocationManager shadow keeps GpsStatus
 * listeners in its own list so tests can fetch them and call them. The Geocoder shadow answers
 * name lookups with a copy of a shared list of places and answers every reverse lookup with an
 * empty list.
 */
package com.NorveRen.AssistWX;

import android.location.Address;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Where the device differs from Robolectric's SDK 35 (registered in robolectric.properties): an
 * app that targets SDK 30 keeps its GpsStatus listeners, and the geocoding service knows the
 * places that a test gives it (TestHost.prepare() forgets them).
 */
public final class DeviceShadows {

    private DeviceShadows() {
    }

    @Implements(LocationManager.class)
    public static class LocationManagerAtTarget30 extends ShadowLocationManager {
        /**
         * Kept per shadow instance, so each LocationManager has its own listeners.
         */
        private final List<GpsStatus.Listener> gpsStatusListeners = new ArrayList<>();

        @Implementation
        @Override
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            // List.add always returns true, so registration always reports success.
            return gpsStatusListeners.add(listener);
        }

        @Implementation
        @Override
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            gpsStatusListeners.remove(listener);
        }

        @Override
        public List<GpsStatus.Listener> getGpsStatusListeners() {
            return gpsStatusListeners;
        }
    }

    @Implements(Geocoder.class)
    public static class KnownPlaces {
        /**
         * Static, so one list serves every Geocoder in the run until TestHost clears it.
         */
        public static final List<Address> places = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            // A copy, so a caller that changes the result leaves the shared list as it was.
            return new ArrayList<>(places);
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Always empty: no coordinates resolve to an address.
            return new ArrayList<>();
        }
    }
}
