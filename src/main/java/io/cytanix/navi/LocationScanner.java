/*
 * Holds one navigation location listener, identified by serial and naviId. Creating one announces
 * it to the web engine in a "locationScanRegister" message. BleScanManager calls reportLocation
 * for each beacon or light result, and it sends a "locationScan" message to the engine while
 * callback is non-null. The callback itself receives the sensor messages from BleScanManager and
 * SensorDataListener.
 */
package io.cytanix.navi;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.WebEngineManager;

import callback.ResultCallback;

public final class LocationScanner {

    public final String serial;
    public final String naviId;
    public ResultCallback callback;

    public boolean refreshing;

    public LocationScanner(String serial, String naviId, int naviType, ResultCallback callback) {
        this.serial = serial;
        this.naviId = naviId;
        this.callback = callback;

        JSONObject data = new JSONObject();
        data.put("from", "locationScanRegister");
        data.put("serial", serial);
        data.put("naviId", naviId);
        data.put("naviType", naviType);
        WebEngineManager.getInstance().notifyLoginSuccess(data);
    }

    public final void reportLocation(int rssi, long time, String address, String deviceType, String deviceEnv, String version) {
        if (callback == null) {
            return;
        }
        JSONObject result = new JSONObject();
        result.put("from", "locationScan");
        result.put("serial", serial);
        result.put("address", address);
        result.put("rssi", rssi);
        result.put("deviceType", deviceType);
        // Empty or null environment and version are left out rather than sent as blank fields.
        if (!TextUtils.isEmpty(deviceEnv)) {
            result.put("deviceEnv", deviceEnv);
        }
        if (!TextUtils.isEmpty(version)) {
            result.put("version", version);
        }
        result.put("time", time);
        WebEngineManager.getInstance().notifyLoginSuccess(result);
    }
}
