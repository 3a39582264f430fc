// Stand-in for AMap's location SDK (Android-only, a native location device library): request settings.
// AMapLocationClient uses mode (which Android providers), interval, once, needAddress, offset (GCJ-02),
// mockEnable and deviceModeDistanceFilter; the other settings (and the static, process-wide ones) are kept
// only, as they tune AMap's own network positioning, which has no counterpart here.
package com.amap.api.location;

public class AMapLocationClientOption {
    public enum AMapLocationProtocol { HTTP, HTTPS }
    public enum GeoLanguage { DEFAULT, ZH, EN }
    public enum AMapLocationMode { Battery_Saving, Device_Sensors, Hight_Accuracy }
    public enum AMapLocationPurpose { SignIn, Transport, Sport }

    static boolean downloadCoordinateConvertLibrary = true, openAlwaysScanWifi = true;
    static long scanWifiInterval = 30000;
    static AMapLocationProtocol locationProtocol = AMapLocationProtocol.HTTP;

    boolean needAddress = true, mockEnable, onceLocation, wifiScan = true, killProcess, gpsFirst, offset = true,
            locationCacheEnable = true, onceLocationLatest, sensorEnable;
    long interval = 2000, httpTimeOut = 30000;
    int lastLocationLifeCycle = 30000;
    float deviceModeDistanceFilter;
    GeoLanguage geoLanguage = GeoLanguage.DEFAULT;
    AMapLocationMode locationMode = AMapLocationMode.Hight_Accuracy;
    AMapLocationPurpose locationPurpose;

    public static void setDownloadCoordinateConvertLibrary(boolean b) { downloadCoordinateConvertLibrary = b; }
    public static void setOpenAlwaysScanWifi(boolean b) { openAlwaysScanWifi = b; }
    public static void setScanWifiInterval(long ms) { scanWifiInterval = ms; }
    public static void setLocationProtocol(AMapLocationProtocol p) { locationProtocol = p; }

    public AMapLocationClientOption setNeedAddress(boolean b) { needAddress = b; return this; }
    public AMapLocationClientOption setGeoLanguage(GeoLanguage l) { geoLanguage = l; return this; }
    public AMapLocationClientOption setLocationMode(AMapLocationMode m) { locationMode = m; return this; }
    public AMapLocationClientOption setLocationPurpose(AMapLocationPurpose p) { locationPurpose = p; return this; }
    public AMapLocationClientOption setMockEnable(boolean b) { mockEnable = b; return this; }
    /**
     * This stub keeps any interval and passes it on unchanged, whereas AMap locates no more often
     * than every 1000 ms.
     */
    public AMapLocationClientOption setInterval(long ms) { interval = ms; return this; }
    public AMapLocationClientOption setOnceLocation(boolean b) { onceLocation = b; return this; }
    public AMapLocationClientOption setWifiScan(boolean b) { wifiScan = b; return this; }
    public AMapLocationClientOption setKillProcess(boolean b) { killProcess = b; return this; }
    public AMapLocationClientOption setGpsFirst(boolean b) { gpsFirst = b; return this; }
    public AMapLocationClientOption setHttpTimeOut(long ms) { httpTimeOut = ms; return this; }
    public AMapLocationClientOption setOffset(boolean b) { offset = b; return this; }
    public AMapLocationClientOption setLocationCacheEnable(boolean b) { locationCacheEnable = b; return this; }
    public AMapLocationClientOption setOnceLocationLatest(boolean b) { onceLocationLatest = b; return this; }
    public AMapLocationClientOption setSensorEnable(boolean b) { sensorEnable = b; return this; }
    public AMapLocationClientOption setLastLocationLifeCycle(int ms) { lastLocationLifeCycle = ms; return this; }
    public AMapLocationClientOption setDeviceModeDistanceFilter(float m) { deviceModeDistanceFilter = m; return this; }
}
