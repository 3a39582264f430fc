// Stand-in for AMap's location SDK (Android-only, a native location device library): receives fixes.
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
