/*
 * Routes BLE scan results to registered listeners and owns the scan lifecycle. onScanResult
 * classifies each advertisement by device name and payload. It sends JSON reports to the
 * ScanReporter entries in scanners and the LocationScanner entries in locationScanners, and
 * remembers the device in devices for later connects. startScanBle and stopScan start and stop the
 * BLE scan, the 300 ms LocationRefreshTask timer and the motion sensors, based on the scanning
 * flag and on whether the scanner maps are empty. Static helpers build averages and rotation
 * matrices from sensor data, and dispatchRequest answers JSON requests, including replies to
 * pending user sessions.
 */
package io.cytanix.navi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.SensorManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.WebEngineManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import callback.ResultCallback;
import callback.ResultListener;

public final class BleScanManager {

    public static BleScanManager instance;

    /**
     * Registers NaviCommandHandler for engine responses. If engine init fails, it drops all
     * location scanners and calls stopScan without force, so the scan stops only when scanners is
     * empty too; a failed stop is only logged.
     */
    public BleScanManager() {
        WebEngineManager.getInstance().addResponseListener(new NaviCommandHandler());
        WebEngineManager.getInstance().setInitCallback((success, result) -> {
            if (!success) {
                this.locationScanners.clear();
                stopScan(false, (stopped, keep, error) -> {
                    if (!stopped) {
                        AppContextUtil.log(BleScanManager.class.getName(), error);
                    }
                });
            }
        });
    }

    // The scanner maps are concurrent: the refresh timer iterates them while the main thread adds
    // and removes entries.
    public final ConcurrentHashMap<String, LocationScanner> locationScanners = new ConcurrentHashMap<>();
    public final ConcurrentHashMap<String, ScanReporter> scanners = new ConcurrentHashMap<>();
    /**
     * Devices seen in scans, used by the connect methods. Locks are keyed by "_lock_" plus 16
     * lowercase hex digits from their payload; all others are keyed by the uppercased Bluetooth
     * address. Cleared when a running scan stops.
     */
    public final HashMap devices = new HashMap();
    /**
     * One listener instance is kept so startScanBle and stopScan hand the same object to
     * BluetoothHelper.
     */
    public final ResultListener scanCallback = objScanResult -> onScanResult(objScanResult);

    /**
     * True between a scan start and stopScan; results arriving while false are ignored, and
     * startScanBle while true does not restart the scan.
     */
    public boolean scanning;
    public Timer timer;
    /**
     * Time in ms of the last beacon or light result handled; also set when a scan starts.
     */
    public long lastScanTime;

    /**
     * Names starting "SmartLock", or equal to "MBM03" or "pk", are reported to scanners only, and
     * only while scanners is non-empty. Any other name is dropped except "fjdw", which skips these
     * checks. That makes "fjdw" the only name that reaches the beacon and "dffd" light paths
     * further down.
     */
    public final void onScanResult(final Object objScanResult) {
        if (!scanning) {
            return;
        }
        if (objScanResult instanceof ScanResult) {
            final ScanResult scanResult = (ScanResult) objScanResult;
            final BluetoothDevice device = scanResult.getDevice();

            boolean isLock = false;
            boolean isMbm03 = false;
            boolean isPk = false;
            String deviceName;
            try {
                // Reading the name can throw, for example without Bluetooth permission; the catch
                // logs it and drops the result.
                deviceName = device.getName();
                // "fjdw" 设备不论是否有扫描实例都按信标处理
                if (!"fjdw".equals(deviceName)) {
                    if (scanners.size() > 0 && !TextUtils.isEmpty(deviceName)) {
                        if (deviceName.startsWith("SmartLock")) {
                            isLock = true;
                        } else if (deviceName.equals("MBM03")) {
                            isMbm03 = true;
                        } else if (deviceName.equals("pk")) {
                            isPk = true;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
            } catch (Exception e) {
                AppContextUtil.log("scanResult", e);
                return;
            }

            ScanRecord record = scanResult.getScanRecord();
            if (record == null) {
                return;
            }
            // Records shorter than 13 bytes are dropped for every device type.
            byte[] data = record.getBytes();
            if (data == null || data.length < 13) {
                return;
            }
            // Builds the lowercase hex form of the record, two digits per byte, so 0x0A becomes
            // "0a"; hex offsets below are twice the byte offsets.
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                sb.append(Integer.toHexString((b & 0xF0) >> 4));
                sb.append(Integer.toHexString(b & 0x0F));
            }

            if (isLock) {
                // The lock address is hex characters 22 to 37, bytes 11 to 18 of the record. A
                // 20-byte record gives 40 characters and passes, while 19 bytes give 38 and are
                // skipped. Each reporter has its own try, so one failing callback does not stop
                // the others.
                if (sb.length() > 38) {
                    final String address = sb.substring(22, 38);
                    Collection collection = this.scanners.values();
                    int rssi = scanResult.getRssi();
                    long time = new Date().getTime();
                    Iterator it = collection.iterator();
                    while (it.hasNext()) {
                        ScanReporter reporter = (ScanReporter) it.next();
                        if (reporter.callback == null) {
                            continue;
                        }
                        try {
                            JSONObject result = new JSONObject();
                            result.put("from", "lockScan");
                            result.put("serial", reporter.serial);
                            result.put("time", time);
                            result.put("address", address);
                            result.put("rssi", rssi);
                            result.put("name", deviceName);
                            reporter.callback.onResult(true, true, result.toJSONString());
                        } catch (Throwable e) {
                            AppContextUtil.log(ScanReporter.class.getName(), e);
                        }
                    }
                    // Stored under the payload address rather than the Bluetooth address, so
                    // connectLock must be given the same lowercase hex.
                    this.devices.put("_lock_" + address, device);
                }
                return;
            }

            String address = device.getAddress();
            if (address == null || address.isEmpty()) {
                return;
            }
            // Non-lock devices are reported and stored under this uppercased address.
            final String deviceAddress = address.toUpperCase();

            // MBM03 reports need no payload parsing beyond the 13-byte check.
            if (isMbm03) {
                Collection collection = this.scanners.values();
                int rssi = scanResult.getRssi();
                long time = new Date().getTime();
                Iterator it = collection.iterator();
                while (it.hasNext()) {
                    ScanReporter reporter = (ScanReporter) it.next();
                    if (reporter.callback == null) {
                        continue;
                    }
                    try {
                        JSONObject result = new JSONObject();
                        result.put("from", "MBM03Scan");
                        result.put("serial", reporter.serial);
                        result.put("time", time);
                        result.put("address", deviceAddress);
                        result.put("rssi", rssi);
                        result.put("name", deviceName);
                        reporter.callback.onResult(true, true, result.toJSONString());
                    } catch (Throwable e) {
                        AppContextUtil.log(ScanReporter.class.getName(), e);
                    }
                }
                this.devices.put(deviceAddress, device);
                return;
            }
            if (isPk) {
                // Everything from the first "dffd" in the hex string is the park payload; at least
                // 30 hex characters are needed for the fields read below.
                int indexBegin = sb.indexOf("dffd");
                if (indexBegin == -1) {
                    return;
                }
                String result = sb.substring(indexBegin);
                if (result.length() < 30) {
                    return;
                }
                try {
                    Collection collection = this.scanners.values();
                    int rssi = scanResult.getRssi();
                    long time = new Date().getTime();
                    String bindAddress = "";
                    // The bind address is payload characters 14 to 25 as six pairs joined by
                    // colons, with none after the last pair: "a1b2c3d4e5f6" becomes
                    // "A1:B2:C3:D4:E5:F6".
                    for (int i = 14; i < 14 + 12; i = i + 2) {
                        bindAddress = bindAddress + result.substring(i, i + 2);
                        if (i == 24) {
                            continue;
                        }
                        bindAddress = bindAddress + ":";
                    }
                    bindAddress = bindAddress.toUpperCase();
                    // Characters 26-27 and 28-29 are parsed as decimal, so "0102" gives "1.2". A
                    // hex letter there throws into the catch, so no reporter gets this result and
                    // the device is not stored.
                    String version = String.format(Locale.getDefault(), "%d.%d", Integer.parseInt(result.substring(14 + 12, 28)), Integer.parseInt(result.substring(28, 30)));
                    Iterator it = collection.iterator();
                    while (it.hasNext()) {
                        ScanReporter reporter = (ScanReporter) it.next();
                        reporter.reportParkScan(rssi, time, deviceAddress, bindAddress, version, deviceName);
                    }
                    this.devices.put(deviceAddress, device);
                } catch (Exception e) {
                    AppContextUtil.log(BleScanManager.class.getName(), e);
                }
                return;
            }
            // Only "fjdw" devices get here; with no scanner of either kind there is nobody to
            // report to.
            if (this.scanners.size() < 1 && this.locationScanners.size() < 1) {
                return;
            }
            // Beacon results are reported with type "08" and no environment or version. Scanners
            // also get an empty function id and a zero server id and open parameter.
            if ((data[7] & 0xFF) == 2 && (data[8] & 0xFF) == 21) {
                // iBeacon广播，当作蓝牙灯处理
                this.lastScanTime = new Date().getTime();
                int rssi = scanResult.getRssi();
                if (this.locationScanners.size() > 0) {
                    Collection collection = this.locationScanners.values();
                    Iterator it = collection.iterator();
                    while (it.hasNext()) {
                        LocationScanner locationScanner = (LocationScanner) it.next();
                        locationScanner.reportLocation(rssi, this.lastScanTime, deviceAddress, "08", "", "");
                    }
                }
                if (this.scanners.size() > 0) {
                    Collection collection = this.scanners.values();
                    Iterator it = collection.iterator();
                    while (it.hasNext()) {
                        ScanReporter reporter = (ScanReporter) it.next();
                        reporter.reportLightScan(deviceAddress, rssi, deviceName, "08", "", 0, 0, "", "");
                    }
                    this.devices.put(deviceAddress, device);
                }
                return;
            }

            // Light payload is everything from the first "dffd", at least 28 hex characters. Type
            // is characters 4-5. Environment is characters 14-15 when the payload has 40 or more
            // characters. Version, from decimal pairs at 28-29 and 30-31, is read only when the
            // payload is longer than 40.
            int indexBegin = sb.indexOf("dffd");
            if (indexBegin == -1) {
                return;
            }
            String result = sb.substring(indexBegin);
            if (result.length() < 28) {
                return;
            }

            this.lastScanTime = new Date().getTime();
            int rssi = scanResult.getRssi();
            String deviceType = result.substring(4, 6).toUpperCase();
            String deviceEnv = null;
            String version = null;
            if (result.length() >= 40) {
                deviceEnv = result.substring(14, 16);
                if (result.length() > 40) {
                    // A bad version is logged and left null; the result is still reported without
                    // it.
                    try {
                        version = String.format(Locale.getDefault(), "%d.%d", Integer.parseInt(result.substring(28, 30)), Integer.parseInt(result.substring(30, 32)));
                    } catch (Exception e) {
                        AppContextUtil.log(BleScanManager.class.getName(), e);
                    }
                }
            }
            // Location scanners are notified before the fields below are parsed, so they still get
            // the result if that parsing throws.
            if (this.locationScanners.size() > 0) {
                Collection collection = this.locationScanners.values();
                Iterator it = collection.iterator();
                while (it.hasNext()) {
                    LocationScanner locationScanner = (LocationScanner) it.next();
                    locationScanner.reportLocation(rssi, this.lastScanTime, deviceAddress, deviceType, deviceEnv, version);
                }
            }
            if (this.scanners.size() > 0) {
                try {
                    String funcId = result.substring(6, 8);
                    // The server id is two bytes, low byte first: hex "3412" gives 0x34 | 0x12 <<
                    // 8 = 4660. openParam parses its two characters as decimal.
                    int serverId = Integer.parseInt(result.substring(8, 10), 16) & 0xFF | (Integer.parseInt(result.substring(10, 12), 16) & 0xFF) << 8;
                    int openParam = Integer.parseInt(result.substring(12, 14));
                    Collection collection = this.scanners.values();
                    Iterator it = collection.iterator();
                    while (it.hasNext()) {
                        ScanReporter reporter = (ScanReporter) it.next();
                        reporter.reportLightScan(deviceAddress, rssi, deviceName, deviceType, funcId, serverId, openParam, deviceEnv, version);
                    }
                } catch (Exception e) {
                    AppContextUtil.log(BleScanManager.class.getName(), e);
                }
                // The device is remembered even if the parsing above threw and no reporter was
                // called.
                this.devices.put(deviceAddress, device);
            }
        }
    }

    /**
     * Element-wise mean of float vectors, sized by the first vector: [1,2] and [3,6] give [2,4]. A
     * single vector is returned as the same array, and a null or empty list gives an empty array.
     */
    public static float[] averageVectors(BleScanManager bleScanManager, ArrayList vecList) {
        float[] vecArr = null;
        if (vecList != null) {
            int size = vecList.size();
            if (size > 1) {
                // Sums a copy of the list, over the size read above.
                ArrayList<float[]> cloneVecList = new ArrayList<>(vecList);
                for (int i = 0; i < size; i++) {
                    float[] vecCurrent = cloneVecList.get(i);
                    if (vecArr == null) {
                        vecArr = new float[vecCurrent.length];
                    }
                    for (int j = 0; j < vecCurrent.length; j++) {
                        vecArr[j] = vecArr[j] + vecCurrent[j];
                    }
                }
                for (int i = 0; i < vecArr.length; i++) {
                    vecArr[i] = vecArr[i] / size;
                }
            } else if (size > 0) {
                return (float[]) vecList.get(0);
            }
        }
        if (vecArr == null) {
            vecArr = new float[0];
        }
        return vecArr;
    }

    /**
     * Returns the 9-element rotation matrix. It returns null when either array is empty, when
     * SensorManager.getRotationMatrix reports failure, or when that call throws.
     */
    public static float[] computeRotationMatrix(float[] gravityArr, float[] geomagneticArr) {
        if (gravityArr.length > 0 && geomagneticArr.length > 0) {
            float[] R = null;
            try {
                float[] matrix = new float[9];
                if (SensorManager.getRotationMatrix(matrix, null, gravityArr, geomagneticArr)) {
                    R = matrix;
                }
            } catch (Exception e) {
                AppContextUtil.log(BleScanManager.class.getName(), e);
            }
            return R;
        } else {
            return null;
        }
    }

    /**
     * With a scan already running, this only starts the sensors if a location scanner exists, then
     * reports success. Otherwise it marks scanning, replaces the refresh timer so it ticks at once
     * and then every 300 ms, and asks BluetoothHelper to start the scan.
     */
    public final void startScanBle(ResultCallback callback) {
        if (this.scanning) {
            if (this.locationScanners.size() > 0) { // 有定位实例时才启动传感器
                BluetoothHelper.getInstance().startSensors();
            }
            callback.onResult(true, false, null);
            return;
        }

        this.scanning = true;
        // Set before the first tick, which fires at once, can read it.
        this.lastScanTime = new Date().getTime();
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();
        this.timer.schedule(new LocationRefreshTask(this), 0, 300);
        BluetoothHelper.getInstance().startBleScanWithPermission(this.scanCallback, (success, result) -> {
            if (success) {
                if (this.locationScanners.size() > 0) {
                    BluetoothHelper.getInstance().startSensors();
                }
                WebEngineManager.getInstance().notifyUpdate(false, "init");
                callback.onResult(true, false, null);
            } else {
                // scanning is cleared before the forced stopScan. stopScan therefore cancels the
                // timer and stops the sensors but skips stopBleScan and the "destroy" notice, and
                // the caller gets the original failure.
                this.scanning = false;
                stopScan(true, (stopped, keep, error) -> {
                    if (!stopped) {
                        AppContextUtil.log(BleScanManager.class.getName(), error);
                    }
                });
                callback.onResult(false, false, result);
            }
        }, false);
    }

    /**
     * Looks up a lock stored by onScanResult, so address must be the lowercase payload hex.
     * connectLock passes 1 to connect, and connectLockWithParam passes 2 together with its hex
     * string.
     */
    public final void connectLock(String address, String serviceUuid, String characteristicUuid, ResultCallback callback) {
        BluetoothDevice device = (BluetoothDevice) this.devices.get("_lock_" + address);
        BluetoothHelper.getInstance().connect(1, device, serviceUuid, characteristicUuid, null, callback);
    }

    public final void connectLockWithParam(String address, String serviceUuid, String characteristicUuid, String hexString, ResultCallback callback) {
        BluetoothDevice device = (BluetoothDevice) this.devices.get("_lock_" + address);
        BluetoothHelper.getInstance().connect(2, device, serviceUuid, characteristicUuid, hexString, callback);
    }

    /**
     * Stops only when forced or when both scanner maps are empty. A stop cancels the timer and the
     * sensors. If no scan was running, the callback gets success at once; otherwise devices are
     * cleared, "destroy" is sent, and the callback gets the result of stopBleScan. When no stop
     * happens, the sensors are still turned off once no location scanner is left.
     */
    public final void stopScan(boolean force, ResultCallback callback) {
        if (force || (this.locationScanners.size() <= 0 && this.scanners.size() <= 0)) {
            boolean scanning = this.scanning;
            this.scanning = false;

            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            BluetoothHelper.getInstance().stopSensors();

            if (!scanning) {
                callback.onResult(true, false, null);
                return;
            }

            this.devices.clear();
            WebEngineManager.getInstance().notifyUpdate(false, "destroy");
            BluetoothHelper.getInstance().stopBleScan(this.scanCallback, callback);
        } else { // 仍有实例在使用扫描，不停止扫描
            if (this.locationScanners.size() == 0) { // location销毁，但非location还存在
                BluetoothHelper.getInstance().stopSensors();
            }
            callback.onResult(true, false, null);
        }
    }

    /**
     * Sends the matrix, which may be null, under "r-e" to each location scanner that has a
     * callback.
     */
    public final void notifyRotation(float[] rotationMatrix) {
        if (this.locationScanners.size() > 0) {
            for (LocationScanner locationScanner : this.locationScanners.values()) {
                if (locationScanner.callback != null) {
                    JSONObject result = new JSONObject();
                    result.put("from", "scan");
                    result.put("serial", locationScanner.serial);
                    result.put("naviId", locationScanner.naviId);
                    result.put("r-e", rotationMatrix);
                    locationScanner.callback.onResult(true, true, result.toJSONString());
                }
            }
        }
    }

    /**
     * Unlike the lock connects, this looks the device up by the key as given, matching the
     * uppercased addresses stored for MBM03, park and light devices.
     */
    public final void sendLockCommand(String address, String serviceUuid, String characteristicUuid, String hexString, ResultCallback callback) {
        BluetoothDevice device = (BluetoothDevice) this.devices.get(address);
        BluetoothHelper.getInstance().connect(0, device, serviceUuid, characteristicUuid, hexString, callback);
    }

    public final void dispatchRequest(JSONObject data, ResultCallback callback) {
        // In debug builds a request flagged "sdk" is sent to the com.cytanix.navi receiver by
        // explicit broadcast and answered with success at once. The forwarded copy has "sdk"
        // removed, so this branch is not taken again for it. Inside that package, nothing is sent.
        if (AppContextUtil.getInstance().isDebug() && data.getBooleanValue("sdk")) {
            // 通过广播转发给 com.cytanix.navi 处理
            if (!"com.cytanix.navi".equals(AppContextUtil.getApplication().getPackageName())) {
                Intent intent = new Intent("com.cytanix.navi.Z2VuZXJhbE1ldGEK");
                intent.setPackage("com.cytanix.navi");
                intent.setComponent(new ComponentName("com.cytanix.navi", "com.cytanix.navi.AppReceiver"));
                data.remove("sdk");
                intent.putExtra("data", data.toJSONString());
                AppContextUtil.getApplication().sendBroadcast(intent);
            }
            callback.onResult(true, false, null);
            return;
        }

        // fromType 1 needs a running scan and answers success once its fields are read; any
        // exception is logged and returned as the failure result.
        int fromType = data.getIntValue("fromType");
        if (fromType == 1) {
            if (!this.scanning) {
                callback.onResult(false, false, AppContextUtil.getApplication().getResources().getString(StringResIds.scanNotRunningTip));
                return;
            }
            try {
                String id = data.getString("id");
                boolean success = data.getBooleanValue("success");
                Object subject = data.get("result");
                if (!(subject instanceof String)) {
                    String remoteResult = data.getJSONArray("result").toJSONString();
                }
                callback.onResult(true, false, null);
            } catch (Throwable e) {
                AppContextUtil.log(BleScanManager.class.getName(), e);
                callback.onResult(false, false, e);
            }
        } else if (fromType == 2) {
            boolean success = data.getBooleanValue("success");
            Object result = data.get("result");
            callback.onResult(success, false, result);
        } else {
            // fromType 3 completes pending user sessions. Each session key is a JSON digest, and
            // the request must hold every digest key. The values copied from the request must also
            // serialize the same as the digest: with digest {"id":"7"}, a request with id "7"
            // matches, while one with id "8" or no id does not. A match gets the result as an
            // object on success or as a string on failure.
            if (fromType == 3 && !WebEngineManager.getInstance().userSessions.isEmpty()) {
                ArrayList<JSONObject> successSessions = new ArrayList<JSONObject>();
                Set<Map.Entry<JSONObject, ResultCallback>> entrySet = WebEngineManager.getInstance().userSessions.entrySet();
                Iterator<Map.Entry<JSONObject, ResultCallback>> iterator = entrySet.iterator();
                while (iterator.hasNext()) {
                    Map.Entry<JSONObject, ResultCallback> entry = iterator.next();
                    JSONObject oldDataDigest = entry.getKey();
                    JSONObject newDataDigest = new JSONObject();
                    Set<Map.Entry<String, Object>> digestEntries = oldDataDigest.entrySet();
                    Iterator<Map.Entry<String, Object>> digestIterator = digestEntries.iterator();
                    boolean success = true;
                    while (digestIterator.hasNext()) {
                        String keyWithin = digestIterator.next().getKey();
                        if (data.containsKey(keyWithin)) {
                            newDataDigest.put(keyWithin, data.get(keyWithin));
                        } else {
                            success = false;
                            break;
                        }
                    }
                    newDataDigest = success && newDataDigest.toJSONString().equals(oldDataDigest.toJSONString()) ? newDataDigest : null;
                    if (newDataDigest != null) {
                        ResultCallback sessionCallback = entry.getValue();
                        if (sessionCallback != null) {
                            if (data.getBooleanValue("success")) {
                                sessionCallback.onResult(true, false, data.getJSONObject("result"));
                            } else {
                                sessionCallback.onResult(false, false, data.getString("result"));
                            }
                        }
                        successSessions.add(oldDataDigest);
                    }
                }
                // Matched sessions are removed after the loop, not through the entry-set iterator;
                // a match without a callback is removed too.
                if (!successSessions.isEmpty()) {
                    for (JSONObject jsonObject : successSessions) {
                        WebEngineManager.getInstance().userSessions.remove(jsonObject);
                    }
                }
            }
            // Every fromType other than 1 and 2 ends with plain success, whether or not a session
            // matched.
            callback.onResult(true, false, null);
        }
    }

}
