// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): how the map shows the
// device's own position. myLocationType 0 only shows it, 1 also centres the camera on the first fix, any
// other value centres it on every fix.
package com.amap.api.maps.model;

public final class MyLocationStyle {
    /**
     * Starts at 1 here, while AMap's default keeps following every fix.
     */
    public int myLocationType = 1;
    public BitmapDescriptor myLocationIcon;
    public float anchorU = 0.5f, anchorV = 0.5f, strokeWidth = 1;
    public int radiusFillColor = 0x201A73E8, strokeColor = 0x801A73E8;
    public long interval = 1000;
    public boolean showMyLocation = true;

    public MyLocationStyle myLocationType(int t) { myLocationType = t; return this; }
    public MyLocationStyle myLocationIcon(BitmapDescriptor d) { myLocationIcon = d; return this; }
    public MyLocationStyle anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MyLocationStyle radiusFillColor(int c) { radiusFillColor = c; return this; }
    public MyLocationStyle strokeColor(int c) { strokeColor = c; return this; }
    public MyLocationStyle strokeWidth(float w) { strokeWidth = w; return this; }
    public MyLocationStyle interval(long ms) { interval = ms; return this; }
    public MyLocationStyle showMyLocation(boolean b) { showMyLocation = b; return this; }
}
