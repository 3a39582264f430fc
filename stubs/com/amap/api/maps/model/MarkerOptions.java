// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): a marker's settings, which
// the stand-in map draws (position, icon, anchor, alpha, visibility) and hands back on a tap.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class MarkerOptions {
    private LatLng position;
    private String title, snippet;
    private float alpha = 1f, anchorU = 0.5f, anchorV = 1f, zIndex, rotateAngle, angleOffset;
    private boolean draggable, visible = true, gps, flat, rotatingMode, belowMaskLayer, infoWindowEnable = true, autoOverturnInfoWindow;
    private int infoWindowOffsetX, infoWindowOffsetY, period = 20, displayLevel;
    private BitmapDescriptor icon;
    private final List<BitmapDescriptor> icons = new ArrayList<>();

    public MarkerOptions alpha(float a) { alpha = a; return this; }
    public MarkerOptions anchor(float u, float v) { anchorU = u; anchorV = v; return this; }
    public MarkerOptions draggable(boolean b) { draggable = b; return this; }
    public MarkerOptions infoWindowEnable(boolean b) { infoWindowEnable = b; return this; }
    public MarkerOptions period(int p) { period = p; return this; }
    public MarkerOptions position(LatLng p) { position = p; return this; }
    public MarkerOptions rotateAngle(float r) { rotateAngle = r; return this; }
    public MarkerOptions setFlat(boolean b) { flat = b; return this; }
    public MarkerOptions setGps(boolean b) { gps = b; return this; }
    public MarkerOptions setInfoWindowOffset(int x, int y) { infoWindowOffsetX = x; infoWindowOffsetY = y; return this; }
    public MarkerOptions snippet(String s) { snippet = s; return this; }
    public MarkerOptions title(String t) { title = t; return this; }
    public MarkerOptions visible(boolean b) { visible = b; return this; }
    public MarkerOptions autoOverturnInfoWindow(boolean b) { autoOverturnInfoWindow = b; return this; }
    public MarkerOptions zIndex(float z) { zIndex = z; return this; }
    public MarkerOptions displayLevel(int l) { displayLevel = l; return this; }
    public MarkerOptions belowMaskLayer(boolean b) { belowMaskLayer = b; return this; }
    public MarkerOptions icon(BitmapDescriptor d) { icon = d; return this; }
    /**
     * Only the first of these frames is ever drawn here, whereas AMap cycles through them at the
     * speed set by period.
     */
    public MarkerOptions icons(List<BitmapDescriptor> list) { icons.clear(); icons.addAll(list); return this; }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public String getSnippet() { return snippet; }
    public float getAlpha() { return alpha; }
    public float getAnchorU() { return anchorU; }
    public float getAnchorV() { return anchorV; }
    public float getZIndex() { return zIndex; }
    public boolean isDraggable() { return draggable; }
    public boolean isVisible() { return visible; }
    public int getInfoWindowOffsetX() { return infoWindowOffsetX; }
    public int getInfoWindowOffsetY() { return infoWindowOffsetY; }
    public int getPeriod() { return period; }
    public boolean isGps() { return gps; }
    public boolean isFlat() { return flat; }
    public boolean isRotatingMode() { return rotatingMode; }
    public float getAngleOffset() { return angleOffset; }
    public boolean isBelowMaskLayer() { return belowMaskLayer; }

    /** The image drawn: the single icon, else the first frame of icons, else null (a default pin). */
    public BitmapDescriptor getIcon() {
        return icon != null ? icon : icons.isEmpty() ? null : icons.get(0);
    }
}
