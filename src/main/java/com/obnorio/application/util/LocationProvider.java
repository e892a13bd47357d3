package com.obnorio.application.util;

/**
 * The device's last known position, held by the application. A provider made
 * without a fix has a latitude and longitude outside ±181, which the screens treat as unset.
 */
public class LocationProvider {
    private static final double UNSET = 999;

    private final double latitude;
    private final double longitude;
    private final float accuracy;

    public LocationProvider() {
        this(UNSET, UNSET, 0);
    }

    public LocationProvider(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
