package com.amap.api.location;

import android.location.Location;

/** Stand-in for the AMap location SDK's fix, which no registry serves here: a Location with AMap's extra fields. */
public class AMapLocation extends Location {
    private int errorCode;
    private int locationType;
    private String city;
    private String cityCode;

    public AMapLocation(Location location) {
        super(location);
    }

    public AMapLocation(String provider) {
        super(provider);
    }

    /** 0 means a valid fix. */
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }

    /** 1 means a GPS fix. */
    public int getLocationType() { return locationType; }
    public void setLocationType(int locationType) { this.locationType = locationType; }

    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }

    public String getCityCode() { return cityCode; }
    public void setCityCode(String cityCode) { this.cityCode = cityCode; }
}
