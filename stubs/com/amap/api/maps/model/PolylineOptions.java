// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): a line the map draws
// (points, width, colour, visibility, dotted, caps and joins; gradient and texture flags are only kept).
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    public enum LineCapType { LineCapButt, LineCapSquare, LineCapArrow, LineCapRound }
    public enum LineJoinType { LineJoinBevel, LineJoinMiter, LineJoinRound }

    public final List<LatLng> points = new ArrayList<>();
    public float width = 10, zIndex;
    public int color = 0xFF000000, dottedLineType;
    public boolean visible = true, dottedLine, geodesic, useGradient, useTexture;
    public LineCapType lineCapType = LineCapType.LineCapButt;
    public LineJoinType lineJoinType = LineJoinType.LineJoinBevel;

    public PolylineOptions addAll(Iterable<LatLng> list) { for (LatLng p : list) points.add(p); return this; }
    public PolylineOptions width(float w) { width = w; return this; }
    public PolylineOptions color(int c) { color = c; return this; }
    public PolylineOptions zIndex(float z) { zIndex = z; return this; }
    public PolylineOptions visible(boolean b) { visible = b; return this; }
    public PolylineOptions setDottedLine(boolean b) { dottedLine = b; return this; }
    public PolylineOptions geodesic(boolean b) { geodesic = b; return this; }
    public PolylineOptions setDottedLineType(int t) { dottedLineType = t; return this; }
    public PolylineOptions lineCapType(LineCapType t) { lineCapType = t; return this; }
    public PolylineOptions lineJoinType(LineJoinType t) { lineJoinType = t; return this; }
    public PolylineOptions useGradient(boolean b) { useGradient = b; return this; }
    public PolylineOptions setUseTexture(boolean b) { useTexture = b; return this; }
}
