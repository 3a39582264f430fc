// Stand-in for AMap's location SDK (Android-only, a native location device library): the device's
// location conditions at a fix (Wi-Fi on, GPS provider on (0) or off (1), satellites, network type).
package com.amap.api.location;

public final class AMapLocationQualityReport {
    boolean wifiAble;
    int gpsStatus, gpsSatellites;
    String networkType = "", adviseMessage = "";

    public boolean isWifiAble() { return wifiAble; }
    public int getGPSStatus() { return gpsStatus; }
    public int getGPSSatellites() { return gpsSatellites; }
    public String getNetworkType() { return networkType; }
    /** No network lookup is made here, so always 0 ms. */
    public long getNetUseTime() { return 0; }
    public String getAdviseMessage() { return adviseMessage; }
}
