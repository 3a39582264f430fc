/*
 * Holds one scan listener by serial and turns BleScanManager's park and light results into JSON
 * strings passed to callback, with the second argument true. Nothing is sent when callback is
 * null. Any exception while building or delivering a report is logged, so the caller's loop over
 * all reporters goes on.
 */
package io.cytanix.navi;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppContextUtil;

import java.util.Date;

import callback.ResultCallback;

public final class ScanReporter {

    public final String serial;
    public ResultCallback callback;

    public boolean refreshing;

    public ScanReporter(String serial, ResultCallback callback) {
        this.serial = serial;
        this.callback = callback;
    }

    /**
     * time comes from the caller, one value shared by all reporters for the same result; the bind
     * address and version arrive already formatted.
     */
    public final void reportParkScan(int rssi, long time, String address, String bindAddr, String parkVersion, String name) {
        if (callback == null) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("from", "parkScan");
            result.put("serial", serial);
            result.put("time", time);
            result.put("address", address);
            result.put("bindAddress", bindAddr);
            result.put("version", parkVersion);
            result.put("rssi", rssi);
            result.put("name", name);
            callback.onResult(true, true, result.toJSONString());
        } catch (Throwable e) {
            AppContextUtil.log(ScanReporter.class.getName(), e);
        }
    }

    /**
     * Unlike reportParkScan, this stamps the time at the call. An empty environment or version is
     * left out, while funcId, serverId and openParam are sent even when empty or zero, as they are
     * for beacon results.
     */
    public final void reportLightScan(String address, int rssi, String name, String deviceType, String funcId, int serverId, int openParam, String deviceEnv, String version) {
        if (callback == null) {
            return;
        }
        try {
            JSONObject result = new JSONObject();
            result.put("from", "lightScan");
            result.put("serial", serial);
            result.put("time", new Date().getTime());
            result.put("address", address);
            result.put("rssi", rssi);
            result.put("name", name);
            result.put("deviceType", deviceType);
            result.put("funcId", funcId);
            result.put("serverId", serverId);
            result.put("openParam", openParam);
            if (!TextUtils.isEmpty(deviceEnv)) {
                result.put("deviceEnv", deviceEnv);
            }
            if (!TextUtils.isEmpty(version)) {
                result.put("version", version);
            }
            callback.onResult(true, true, result.toJSONString());
        } catch (Throwable e) {
            AppContextUtil.log(ScanReporter.class.getName(), e);
        }
    }
}
