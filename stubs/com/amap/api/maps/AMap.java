// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): the map model behind a
// TextureMapView. It keeps camera, markers, polygons, polylines, my-location style and UI settings in memory,
// projects them with Web Mercator for drawing and for "markers on screen", fires the camera listener on every
// camera change and the marker listener on tapMarker (the test hook for a finger tap), and takes screenshots
// by drawing the view into a Bitmap. My location comes from AMapLocationClient (Android's LocationManager).
package com.amap.api.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
        void onCameraChangeFinish(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapScreenShotListener {
        void onMapScreenShot(Bitmap bitmap);

        /** status is 1 when the frame was drawn, 0 when there was none (the view has no size yet). */
        void onMapScreenShot(Bitmap bitmap, int status);
    }

    private final TextureMapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    public final List<PolygonOptions> polygons = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 10, 0, 0);
    int mapType = 1;
    public String language;
    public boolean indoorMap;
    private LatLngBounds limits;
    MyLocationStyle myLocationStyle = new MyLocationStyle();
    LatLng myLocation;
    private AMapLocationClient locationClient;
    private boolean located;
    private OnCameraChangeListener cameraListener;
    private OnMarkerClickListener markerListener;

    AMap(TextureMapView view, AMapOptions options) {
        this.view = view;
        if (options != null) {
            mapType = options.mapType;
            if (options.camera != null) {
                camera = clamp(CameraUpdateFactory.newCameraPosition(options.camera).change.apply(camera));
            }
            uiSettings.setLogoPosition(options.logoPosition);
            uiSettings.setScaleControlsEnabled(options.scaleControls);
            uiSettings.setZoomControlsEnabled(options.zoomControls);
            uiSettings.setCompassEnabled(options.compass);
            uiSettings.setScrollGesturesEnabled(options.scrollGestures);
            uiSettings.setZoomGesturesEnabled(options.zoomGestures);
            uiSettings.setTiltGesturesEnabled(options.tiltGestures);
            uiSettings.setRotateGesturesEnabled(options.rotateGestures);
        }
    }

    public UiSettings getUiSettings() { return uiSettings; }
    public CameraPosition getCameraPosition() { return camera; }
    public void setMapType(int type) { mapType = type; view.invalidate(); }
    public void setMapLanguage(String lang) { language = lang; view.invalidate(); }
    public void showIndoorMap(boolean show) { indoorMap = show; }
    public void setOnCameraChangeListener(OnCameraChangeListener l) { cameraListener = l; }
    public void setOnMarkerClickListener(OnMarkerClickListener l) { markerListener = l; }

    /** Keeps the camera target inside the bounds from now on. */
    public void setMapStatusLimits(LatLngBounds bounds) {
        // This stub clamps only the camera target, so the edges of the view can still show area
        // beyond the bounds; AMap keeps the whole visible region inside them.
        limits = bounds;
        if (clamp(camera).target != camera.target) {
            moveCamera(CameraUpdateFactory.changeLatLng(camera.target));
        }
    }

    public void moveCamera(CameraUpdate update) {
        camera = clamp(update.change.apply(camera));
        view.invalidate();
        if (cameraListener != null) {
            cameraListener.onCameraChange(camera);
            cameraListener.onCameraChangeFinish(camera);
        }
    }

    /** No frames to animate through here: the camera gets there at once. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private CameraPosition clamp(CameraPosition c) {
        float zoom = Math.max(3, Math.min(20, c.zoom));
        LatLng t = c.target;
        if (limits != null && limits.southwest != null && limits.northeast != null) {
            double lat = Math.max(limits.southwest.latitude, Math.min(limits.northeast.latitude, t.latitude));
            double lng = Math.max(limits.southwest.longitude, Math.min(limits.northeast.longitude, t.longitude));
            if (lat != t.latitude || lng != t.longitude) {
                t = new LatLng(lat, lng);
            }
        }
        return t == c.target && zoom == c.zoom ? c : new CameraPosition(t, zoom, c.tilt, c.bearing);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view::invalidate);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /** With moveToCenter the camera moves to the centre of the markers' bounding box. */
    public ArrayList<Marker> addMarkers(List<MarkerOptions> list, boolean moveToCenter) {
        ArrayList<Marker> added = new ArrayList<>();
        double s = 90, n = -90, w = 180, e = -180;
        for (MarkerOptions o : list) {
            added.add(addMarker(o));
            if (o.getPosition() != null) {
                s = Math.min(s, o.getPosition().latitude);
                n = Math.max(n, o.getPosition().latitude);
                w = Math.min(w, o.getPosition().longitude);
                e = Math.max(e, o.getPosition().longitude);
            }
        }
        if (moveToCenter && s <= n) {
            moveCamera(CameraUpdateFactory.changeLatLng(new LatLng((s + n) / 2, (w + e) / 2)));
        }
        return added;
    }

    public void addPolygon(PolygonOptions options) { polygons.add(options); view.invalidate(); }
    public void addPolyline(PolylineOptions options) { polylines.add(options); view.invalidate(); }

    public void clear() {
        markers.clear();
        polygons.clear();
        polylines.clear();
        view.invalidate();
    }

    /** Visible markers whose position falls inside the view's current frame. */
    public List<Marker> getMapScreenMarkers() {
        List<Marker> onScreen = new ArrayList<>();
        for (Marker m : markers) {
            LatLng p = m.getOptions().getPosition();
            PointF pt = p == null ? null : toScreen(p);
            if (m.getOptions().isVisible() && pt != null && pt.x >= 0 && pt.y >= 0 && pt.x < view.getWidth() && pt.y < view.getHeight()) {
                onScreen.add(m);
            }
        }
        return onScreen;
    }

    /** Test hook: a finger tap on the marker. Returns whether the listener consumed it. */
    public boolean tapMarker(Marker marker) {
        return markerListener != null && markerListener.onMarkerClick(marker);
    }

    PointF toScreen(LatLng p) {
        double scale = 256 * Math.pow(2, camera.zoom);
        return new PointF((float) ((mercX(p.longitude) - mercX(camera.target.longitude)) * scale + view.getWidth() / 2.0),
                (float) ((mercY(p.latitude) - mercY(camera.target.latitude)) * scale + view.getHeight() / 2.0));
    }

    private static double mercX(double lng) { return (lng + 180) / 360; }

    private static double mercY(double lat) {
        double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    public void getMapScreenShot(OnMapScreenShotListener listener) {
        Bitmap shot = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(shot));
        }
        Bitmap result = shot;
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onMapScreenShot(result);
            listener.onMapScreenShot(result, result != null ? 1 : 0);
        });
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style;
        if (locationClient != null) {
            setMyLocationEnabled(false);
            setMyLocationEnabled(true);
        }
        view.invalidate();
    }

    /** Starts or stops following the device's position; fixes move the camera as the style's type says. */
    public void setMyLocationEnabled(boolean enabled) {
        if (locationClient != null) {
            locationClient.stopLocation();
            locationClient = null;
        }
        if (!enabled) {
            myLocation = null;
            view.invalidate();
            return;
        }
        located = false;
        locationClient = new AMapLocationClient(view.getContext());
        locationClient.setLocationOption(new AMapLocationClientOption().setNeedAddress(false).setInterval(myLocationStyle.interval));
        locationClient.setLocationListener(fix -> {
            if (fix.getErrorCode() != 0) {
                return;
            }
            myLocation = new LatLng(fix.getLatitude(), fix.getLongitude());
            int type = myLocationStyle.myLocationType;
            // Type 1 moves the camera once and higher types move it on every fix. Types that turn
            // the map or the marker with the device heading in AMap only recenter in this stub,
            // because the bearing is never changed.
            if (type > 1 || (type == 1 && !located)) {
                moveCamera(CameraUpdateFactory.changeLatLng(myLocation));
            }
            located = true;
            view.invalidate();
        });
        locationClient.startLocation();
    }
}
