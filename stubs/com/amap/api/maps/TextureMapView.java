// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): the map view. onCreate
// builds its AMap; onDraw paints the map's shapes, markers and own position with Android's Canvas over a
// plain background (no map tiles: those come from a web service).
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.View;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.List;

/**
 * Extends a plain View here, unlike AMap's TextureMapView, which is a FrameLayout, so child views
 * can't be added to it.
 */
public class TextureMapView extends View {
    private final AMapOptions options;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private AMap map;

    public TextureMapView(Context context, AMapOptions options) {
        super(context);
        this.options = options;
    }

    public void onCreate(Bundle savedState) {
        if (map == null) {
            map = new AMap(this, options);
        }
    }

    /** Null until onCreate. */
    public AMap getMap() {
        return map;
    }

    public void onDestroy() {
        if (map != null) {
            map.setMyLocationEnabled(false);
            map.clear();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(map == null ? 0xFFE0E0E0 : map.mapType == 2 ? 0xFF3B5E3B : map.mapType == 3 ? 0xFF1F2733 : 0xFFF3F0E8);
        if (map == null) {
            return;
        }
        for (PolygonOptions p : map.polygons) {
            Path path = path(p.points, true);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(p.fillColor);
            canvas.drawPath(path, paint);
            stroke(p.strokeColor, p.strokeWidth);
            canvas.drawPath(path, paint);
        }
        for (PolylineOptions l : map.polylines) {
            if (l.visible) {
                stroke(l.color, l.width);
                paint.setStrokeCap(l.lineCapType == PolylineOptions.LineCapType.LineCapRound ? Paint.Cap.ROUND
                        : l.lineCapType == PolylineOptions.LineCapType.LineCapSquare ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
                paint.setStrokeJoin(l.lineJoinType == PolylineOptions.LineJoinType.LineJoinRound ? Paint.Join.ROUND
                        : l.lineJoinType == PolylineOptions.LineJoinType.LineJoinMiter ? Paint.Join.MITER : Paint.Join.BEVEL);
                paint.setPathEffect(l.dottedLine ? new DashPathEffect(new float[]{l.width * 2, l.width * 2}, 0) : null);
                canvas.drawPath(path(l.points, false), paint);
            }
        }
        paint.setPathEffect(null);
        for (Marker m : map.markers) {
            MarkerOptions o = m.getOptions();
            if (o.isVisible() && o.getPosition() != null) {
                // Markers are drawn unrotated and without info windows here, so rotateAngle and
                // title change nothing on screen; AMap turns a marker by its rotateAngle.
                drawPin(canvas, map.toScreen(o.getPosition()), o.getIcon() == null ? null : o.getIcon().getBitmap(),
                        o.getAnchorU(), o.getAnchorV(), o.getAlpha(), 0xFFE53935);
            }
        }
        if (map.myLocation != null && map.myLocationStyle.showMyLocation) {
            PointF pt = map.toScreen(map.myLocation);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(map.myLocationStyle.radiusFillColor);
            // The circle is a fixed 40 pixels here, whereas AMap sizes it by the fix's accuracy in
            // metres.
            canvas.drawCircle(pt.x, pt.y, 40, paint);
            stroke(map.myLocationStyle.strokeColor, map.myLocationStyle.strokeWidth);
            canvas.drawCircle(pt.x, pt.y, 40, paint);
            drawPin(canvas, pt, map.myLocationStyle.myLocationIcon == null ? null : map.myLocationStyle.myLocationIcon.getBitmap(),
                    map.myLocationStyle.anchorU, map.myLocationStyle.anchorV, 1, 0xFF1A73E8);
        }
    }

    private void stroke(int color, float width) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
    }

    private Path path(List<LatLng> points, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF pt = map.toScreen(points.get(i));
            if (i == 0) path.moveTo(pt.x, pt.y); else path.lineTo(pt.x, pt.y);
        }
        if (close) path.close();
        return path;
    }

    /** An icon is placed by its anchor; without one a round dot stands for it. */
    private void drawPin(Canvas canvas, PointF pt, Bitmap icon, float anchorU, float anchorV, float alpha, int color) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(Math.round(255 * Math.max(0, Math.min(1, alpha))));
        if (icon != null) {
            canvas.drawBitmap(icon, pt.x - anchorU * icon.getWidth(), pt.y - anchorV * icon.getHeight(), paint);
        } else {
            canvas.drawCircle(pt.x, pt.y, 12, paint);
        }
        paint.setAlpha(255);
    }
}
