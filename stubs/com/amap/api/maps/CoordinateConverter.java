// Stand-in for AMap's maps SDK (Android-only, native library): converts coordinates into GCJ-02, the system
// AMap uses in China. GPS (WGS-84) gets the published GCJ-02 offset (none outside China), BAIDU (BD-09)
// gets the published BD-09 offset removed; MAPABC, SOSOMAP, ALIYUN and GOOGLE already are GCJ-02 and pass
// unchanged, and so does MAPBAR (its own offset is not public).
package com.amap.api.maps;

import android.content.Context;

import com.amap.api.maps.model.LatLng;

public class CoordinateConverter {
    public enum CoordType { BAIDU, MAPBAR, MAPABC, SOSOMAP, ALIYUN, GOOGLE, GPS }

    private static final double A = 6378245.0, EE = 0.00669342162296594323, X_PI = Math.PI * 3000.0 / 180.0;
    private CoordType from = CoordType.GPS;
    private LatLng source;

    public CoordinateConverter(Context context) {
    }

    public CoordinateConverter from(CoordType type) {
        from = type;
        return this;
    }

    public CoordinateConverter coord(LatLng latLng) {
        source = latLng;
        return this;
    }

    public LatLng convert() {
        if (source == null) {
            return null;
        }
        switch (from) {
            case GPS:
                return gpsToGcj(source.latitude, source.longitude);
            case BAIDU:
                double x = source.longitude - 0.0065, y = source.latitude - 0.006;
                double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
                double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
                return new LatLng(z * Math.sin(theta), z * Math.cos(theta), false);
            default:
                return source;
        }
    }

    public static boolean outOfChina(double lat, double lng) {
        return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /** WGS-84 → GCJ-02. */
    public static LatLng gpsToGcj(double lat, double lng) {
        if (outOfChina(lat, lng)) {
            return new LatLng(lat, lng, false);
        }
        double x = lng - 105.0, y = lat - 35.0;
        double common = 0.1 * x * y + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.2 * Math.sqrt(Math.abs(x)) + common
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * Math.sqrt(Math.abs(x)) + common
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(lat);
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(lat + dLat, lng + dLng, false);
    }
}
