// Stand-in for AMap's location SDK (Android-only, a native location device library): hands on to Android's
// LocationManager. startLocation requests updates from the GPS and/or network provider (by mode) on the main
// looper; each fix becomes an AMapLocation (GCJ-02 in China unless offset is off, address from the stand-in
// geocoder data when needAddress) for every listener. Failures arrive as an AMapLocation with an error code:
// 12 no location permission, 13 no provider enabled, 15 mock fix refused (mockEnable off).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.poisearch.PoiItem;
import com.amap.api.services.poisearch.PoiStore;

import java.util.ArrayList;
import java.util.List;

public class AMapLocationClient {
    /** A fix takes its address from the nearest data place within this many metres. */
    static final double ADDRESS_RADIUS_M = 1000;
    private final Context context;
    private final LocationManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<>();
    private final LocationListener fixListener = this::onFix;
    private AMapLocationClientOption option = new AMapLocationClientOption();

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(AMapLocationListener listener) {
        listeners.remove(listener);
    }

    public void startLocation() {
        List<String> providers = new ArrayList<>();
        if (option.locationMode != AMapLocationClientOption.AMapLocationMode.Battery_Saving) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (option.locationMode != AMapLocationClientOption.AMapLocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        providers.removeIf(p -> !manager.isProviderEnabled(p));
        if (providers.isEmpty()) {
            fail(13, "no location provider is enabled");
            return;
        }
        float minDistance = option.locationMode == AMapLocationClientOption.AMapLocationMode.Device_Sensors ? option.deviceModeDistanceFilter : 0;
        try {
            for (String provider : providers) {
                manager.requestLocationUpdates(provider, option.interval, minDistance, fixListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            fail(12, "location permission is missing");
        }
    }

    public void stopLocation() {
        manager.removeUpdates(fixListener);
        handler.removeCallbacksAndMessages(null);
    }

    public void onDestroy() {
        stopLocation();
        listeners.clear();
    }

    private void fail(int code, String info) {
        AMapLocation error = new AMapLocation(code, info);
        handler.post(() -> deliver(error));
    }

    private void deliver(AMapLocation location) {
        for (AMapLocationListener l : new ArrayList<>(listeners)) {
            l.onLocationChanged(location);
        }
    }

    private void onFix(Location fix) {
        if (option.onceLocation) {
            stopLocation();
        }
        deliver(fix.isFromMockProvider() && !option.mockEnable ? new AMapLocation(15, "mock location refused") : toAMapLocation(fix));
    }

    private AMapLocation toAMapLocation(Location fix) {
        AMapLocation loc = new AMapLocation(fix);
        boolean china = !CoordinateConverter.outOfChina(fix.getLatitude(), fix.getLongitude());
        if (option.offset && china) {
            LatLng gcj = CoordinateConverter.gpsToGcj(fix.getLatitude(), fix.getLongitude());
            loc.setLatitude(gcj.latitude);
            loc.setLongitude(gcj.longitude);
            loc.offset = true;
            loc.coordType = "GCJ02";
        }
        boolean gps = LocationManager.GPS_PROVIDER.equals(fix.getProvider());
        float accuracy = fix.hasAccuracy() ? fix.getAccuracy() : Float.MAX_VALUE;
        // In this stub every non-GPS fix is reported as type 5 (Wi-Fi), whereas AMap also uses
        // other types, such as 6 for cell-tower fixes.
        loc.locationType = gps ? 1 : 5;
        loc.gpsAccuracyStatus = gps ? (accuracy <= 50 ? 1 : 0) : -1;
        loc.trustedLevel = accuracy <= 30 ? 1 : accuracy <= 100 ? 2 : accuracy <= 500 ? 3 : 4;
        loc.satellites = fix.getExtras() != null ? fix.getExtras().getInt("satellites") : 0;
        loc.country = china ? "中国" : "";
        AMapLocationQualityReport report = new AMapLocationQualityReport();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        report.wifiAble = wifi != null && wifi.isWifiEnabled();
        // A disabled GPS provider gives 1 in this stub, whereas AMap reports 2 when GPS is
        // switched off and keeps 1 for a device with no GPS provider.
        report.gpsStatus = manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 0 : 1;
        report.gpsSatellites = loc.satellites;
        NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        report.networkType = net == null ? "NONE" : net.getTypeName();
        report.adviseMessage = report.gpsStatus == 0 ? "" : "GPS is off";
        loc.report = report;
        PoiItem near = option.needAddress ? PoiStore.nearest(loc.getLatitude(), loc.getLongitude(), ADDRESS_RADIUS_M) : null;
        if (near != null) {
            loc.province = near.getProvinceName();
            loc.city = near.getCityName();
            loc.district = near.getAdName();
            loc.cityCode = near.getCityCode();
            loc.adCode = near.getAdCode();
            loc.poiName = near.getTitle();
            loc.address = PoiStore.formatAddress(near);
        }
        return loc;
    }
}
