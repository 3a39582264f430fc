// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): a GCJ-02 latitude/longitude pair.
package com.amap.api.maps.model;

/**
 * Compares by identity here, unlike AMap's LatLng, which overrides equals and hashCode.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this(latitude, longitude, true);
    }

    /** With check, latitude is clamped to [-90, 90] and longitude wrapped into [-180, 180). */
    public LatLng(double latitude, double longitude, boolean check) {
        if (check) {
            latitude = Math.max(-90, Math.min(90, latitude));
            longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        }
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
