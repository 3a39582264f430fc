// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): builds camera changes.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate changeLatLng(LatLng target) {
        return new CameraUpdate(c -> new CameraPosition(target != null ? target : c.target, c.zoom, c.tilt, c.bearing));
    }

    /** A position without a target keeps the current one. */
    public static CameraUpdate newCameraPosition(CameraPosition p) {
        return new CameraUpdate(c -> p.target != null ? p : new CameraPosition(c.target, p.zoom, p.tilt, p.bearing));
    }

    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing));
    }
}
