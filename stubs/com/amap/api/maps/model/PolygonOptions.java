// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): a filled shape the map draws.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {
    public final List<LatLng> points = new ArrayList<>();
    public int fillColor = 0xFF000000;
    public int strokeColor = 0xFF000000;
    public float strokeWidth = 10;

    public PolygonOptions addAll(Iterable<LatLng> list) { for (LatLng p : list) points.add(p); return this; }
    public PolygonOptions fillColor(int c) { fillColor = c; return this; }
    public PolygonOptions strokeColor(int c) { strokeColor = c; return this; }
    public PolygonOptions strokeWidth(float w) { strokeWidth = w; return this; }
}
