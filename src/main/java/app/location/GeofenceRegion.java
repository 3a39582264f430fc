/*
 * Holds one looked-up place together with the point it was resolved at. Every field is final, so a
 * region answers the same place for its whole life, and a caller only needs to test each region's
 * match until one is non-null.
 */
package app.location;

import com.alibaba.fastjson.JSONObject;

/**
 * A place already resolved (address JSON) at one point. NaviBridge.findGeofence asks each region
 * in turn, so a point seen again is answered without another lookup.
 */
public final class GeofenceRegion {
    public final double latitude;
    public final double longitude;
    public final JSONObject info;

    public GeofenceRegion(double latitude, double longitude, JSONObject info) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.info = info;
    }

    /** The place when the point lies within 0.001 degrees on both axes (as the callers compare), else null. */
    public JSONObject match(double latitude, double longitude) {
        // The bound is inclusive and checked per axis, so the area is a square rather than a
        // circle. A region at latitude 30.0000 answers 30.0009 but not 30.0011, and a NaN
        // coordinate never matches.
        if (Math.abs(this.latitude - latitude) <= 0.001d && Math.abs(this.longitude - longitude) <= 0.001d) {
            return info;
        }
        return null;
    }
}
