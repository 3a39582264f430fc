// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): settings a map view starts with.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;

public final class AMapOptions {
    int logoPosition, mapType = 1;
    boolean zOrderOnTop, scaleControls, zoomControls = true, compass, scrollGestures = true, zoomGestures = true,
            tiltGestures = true, rotateGestures = true;
    CameraPosition camera;

    public AMapOptions logoPosition(int p) { logoPosition = p; return this; }
    public AMapOptions zOrderOnTop(boolean b) { zOrderOnTop = b; return this; }
    public AMapOptions mapType(int t) { mapType = t; return this; }
    public AMapOptions camera(CameraPosition c) { camera = c; return this; }
    public AMapOptions scaleControlsEnabled(boolean b) { scaleControls = b; return this; }
    public AMapOptions zoomControlsEnabled(boolean b) { zoomControls = b; return this; }
    public AMapOptions compassEnabled(boolean b) { compass = b; return this; }
    public AMapOptions scrollGesturesEnabled(boolean b) { scrollGestures = b; return this; }
    public AMapOptions zoomGesturesEnabled(boolean b) { zoomGestures = b; return this; }
    public AMapOptions tiltGesturesEnabled(boolean b) { tiltGestures = b; return this; }
    public AMapOptions rotateGesturesEnabled(boolean b) { rotateGestures = b; return this; }
}
