// Stand-in for AMap's navi SDK (Android-only, a native navigation engine): the vehicle's position during
// navigation (GCJ-02).
package com.amap.api.navi.model;

public class AMapNaviLocation {
    private final NaviLatLng coord;

    public AMapNaviLocation(NaviLatLng coord) {
        this.coord = coord;
    }

    public NaviLatLng getCoord() { return coord; }
}
