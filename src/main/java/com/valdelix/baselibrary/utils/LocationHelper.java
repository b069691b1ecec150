/*
 * Wraps the system LocationManager for the GPS last-known location and GPS updates, and computes
 * great-circle distances between coordinates.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * describe：定位帮助类
 */
public class LocationHelper {
    private LocationManager locationManager;

    public LocationHelper(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation() {
        return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    public void requestLocationUpdates(LocationListener listener) {
        // Asks for updates no more often than every 1000 ms, with no minimum distance between
        // them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
    }

    public void removeLocationUpdates(LocationListener listener) {
        locationManager.removeUpdates(listener);
    }

    /**
     * 地球半径，单位m米
     */
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * 根据经纬度，计算两个位置之间的距离
     *
     * @return 距离，单位m米
     */
    public static double getDistance(double lng1, double lat1,
                                     double lng2, double lat2) {
        // Haversine formula on a sphere of EARTH_RADIUS metres, rounded to four decimals;
        // longitude comes before latitude in the arguments. Example: from (lng 0, lat 0) to (lng
        // 0, lat 1), a is 0.0174533 rad and s is 0.0174533 rad, which gives 111319.4908 m.
        double radLat1 = toRadians(lat1);
        double radLat2 = toRadians(lat2);
        double a = radLat1 - radLat2;
        double b = toRadians(lng1) - toRadians(lng2);
        double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) +
                Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
        s = s * EARTH_RADIUS;
        s = Math.round(s * 10000) / 10000.0;
        return s;
    }

    private static double toRadians(double coordinate) {
        return coordinate * Math.PI / 180.0;
    }


}
