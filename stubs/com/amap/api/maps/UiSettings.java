// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): the map's controls and
// gestures, kept as set (the stand-in view draws no controls and takes no gestures).
package com.amap.api.maps;

public final class UiSettings {
    public boolean zoomControls = true, compass, myLocationButton, scaleControls, zoomGestures = true,
            scrollGestures = true, rotateGestures = true, tiltGestures = true;
    public int zoomPosition, logoPosition;

    public void setZoomControlsEnabled(boolean b) { zoomControls = b; }
    public void setZoomPosition(int p) { zoomPosition = p; }
    public void setCompassEnabled(boolean b) { compass = b; }
    public void setMyLocationButtonEnabled(boolean b) { myLocationButton = b; }
    public void setScaleControlsEnabled(boolean b) { scaleControls = b; }
    public void setLogoPosition(int p) { logoPosition = p; }
    public void setZoomGesturesEnabled(boolean b) { zoomGestures = b; }
    public void setScrollGesturesEnabled(boolean b) { scrollGestures = b; }
    public void setRotateGesturesEnabled(boolean b) { rotateGestures = b; }
    public void setTiltGesturesEnabled(boolean b) { tiltGestures = b; }
}
