// Stand-in for AMap's navi SDK (Android-only, a native navigation engine): the route screen. It shows a
// TextureMapView with the route (start → end line, both ends and the vehicle marked), then, posted after
// onCreate, plans the route: onInitNaviFailure when the engine can't start (privacy not agreed),
// onCalculateRouteFailure(1) when start or end is unknown, else onCalculateRouteSuccess and, on a NAVI page,
// GPS navigation. On a ROUTE page the button (id android.R.id.button1) starts GPS navigation. Leaving the
// screen while its callback is live stops navigation and reports onExitPage (1 if it was navigating, else 0).
package com.amap.api.navi;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolylineOptions;

import java.util.Arrays;

public class AmapRouteActivity extends Activity {
    private static int routeCount;
    private TextureMapView mapView;
    private Marker vehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AmapNaviPage host = AmapNaviPage.getInstance();
        host.page = this;
        FrameLayout root = new FrameLayout(this);
        mapView = new TextureMapView(this, null);
        mapView.onCreate(savedInstanceState);
        root.addView(mapView);
        if (host.callback != null) {
            for (View custom : new View[]{host.callback.getCustomNaviView(), host.callback.getCustomMiddleView(), host.callback.getCustomNaviBottomView()}) {
                if (custom != null) {
                    root.addView(custom);
                }
            }
        }
        if (host.params != null && host.params.pageType == AmapPageType.ROUTE) {
            Button start = new Button(this);
            start.setId(android.R.id.button1);
            start.setText("开始导航");
            start.setOnClickListener(v -> {
                if (AMapNavi.instance != null) {
                    AMapNavi.instance.startNavi(1);
                }
            });
            root.addView(start, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        setContentView(root);
        new Handler(Looper.getMainLooper()).post(this::planRoute);
    }

    private void planRoute() {
        AmapNaviPage host = AmapNaviPage.getInstance();
        INaviInfoCallback callback = host.callback;
        if (host.page != this || callback == null || host.params == null) {
            return;
        }
        AMapNavi navi;
        try {
            navi = AMapNavi.getInstance(this);
        } catch (AMapException e) {
            callback.onInitNaviFailure();
            return;
        }
        if (navi.getNaviSetting().screenAlwaysBright) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        LatLng start = host.params.start != null ? host.params.start.getCoordinate() : lastKnownPosition();
        LatLng end = host.params.end != null ? host.params.end.getCoordinate() : null;
        if (start == null || end == null) {
            callback.onCalculateRouteFailure(1);
            return;
        }
        navi.start = start;
        navi.end = end;
        mapView.getMap().addPolyline(new PolylineOptions().addAll(Arrays.asList(start, end)).color(0xFF1A73E8).width(12));
        mapView.getMap().addMarker(new MarkerOptions().position(start).title(host.params.start != null ? host.params.start.getName() : null));
        mapView.getMap().addMarker(new MarkerOptions().position(end).title(host.params.end.getName()));
        mapView.getMap().moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(start, 16, 0, 0)));
        callback.onCalculateRouteSuccess(new int[]{++routeCount});
        if (host.params.pageType == AmapPageType.NAVI && !navi.navigating) {
            navi.startNavi(1);
        }
    }

    private LatLng lastKnownPosition() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try {
            for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
                Location fix = manager.getLastKnownLocation(provider);
                if (fix != null) {
                    return CoordinateConverter.gpsToGcj(fix.getLatitude(), fix.getLongitude());
                }
            }
        } catch (SecurityException ignored) {
            // no permission: no known position
        }
        return null;
    }

    void showVehicle(LatLng p) {
        if (vehicle == null) {
            vehicle = mapView.getMap().addMarker(new MarkerOptions().position(p).anchor(0.5f, 0.5f));
        } else {
            vehicle.setPosition(p);
        }
        mapView.getMap().moveCamera(CameraUpdateFactory.changeLatLng(p));
    }

    @Override
    protected void onDestroy() {
        AmapNaviPage host = AmapNaviPage.getInstance();
        if (host.page == this) {
            INaviInfoCallback callback = host.callback;
            boolean navigating = AMapNavi.instance != null && AMapNavi.instance.navigating;
            host.page = null;
            host.callback = null;
            if (AMapNavi.instance != null) {
                AMapNavi.instance.stopNavi();
            }
            if (callback != null) {
                callback.onExitPage(navigating ? 1 : 0);
            }
        }
        mapView.onDestroy();
        super.onDestroy();
    }
}
