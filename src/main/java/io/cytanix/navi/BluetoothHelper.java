/*
 * Keeps the app's Bluetooth LE state in one lazily created instance: a single GATT link
 * (gattCallback, gattRef and the pending connectCallback), scan sessions keyed by ResultListener
 * that share one leScanner, non-connectable beacon advertising, and motion sensors served by one
 * listener. On API 31 (S) and later, connect, disconnect, stop-scan and advertise first ask
 * NavigationHelper for runtime permission and carry on inside the answer callback; below S they
 * act at once. Starting a scan asks for its permission list on every version. Results go back
 * through ResultCallback or BoolCallback, with errors given either as a localized string or as the
 * caught exception.
 */
package io.cytanix.navi;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.ParcelUuid;

import app.light.base.BaseStringIds;
import app.light.base.ByteArrayBuilder;

import callback.BoolCallback;
import callback.ResultCallback;
import callback.ResultListener;

import com.zk.app.api.AppContextUtil;
import com.zk.app.api.NavigationHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public final class BluetoothHelper {

    public SensorManager sensorManager;
    /**
     * Sample lists read by LocationRefreshTask, which averages them and swaps in empty lists on
     * each pass; startSensors and stopSensors reset all three to null.
     */
    public ArrayList magnetSamples;
    public ArrayList linearAccelSamples;
    public ArrayList accelSamples;

    /**
     * One scanner object shared by all sessions; it is set from the adapter whenever a scan starts
     * and is dropped only once sessions is empty.
     */
    public BluetoothLeScanner leScanner;
    /**
     * Holds the open link's gatt and the parameters of the latest connect; while it exists, a
     * connect to the same device reuses the link instead of opening a new one.
     */
    public BleGattCallback gattCallback;
    /**
     * Weak reference to the BluetoothGatt returned by connectGatt, read only by disconnectGatt; if
     * it was collected, there is nothing left to close.
     */
    public WeakReference gattRef;

    /**
     * Non-null while a connect request is outstanding, which makes connect refuse other requests
     * with the busy tip; disconnectGatt and a denied permission clear it.
     */
    public ResultCallback connectCallback;
    /**
     * Set before registering, so repeated startSensors calls register the listener only once; it
     * is reset on failure and in stopSensors.
     */
    public boolean sensorsStarted;

    /**
     * Maps each ResultListener to its BleScanCallback, one session per listener; an entry is
     * removed whenever its scan is stopped or fails to start.
     */
    public final HashMap sessions = new HashMap<>();
    public final SensorDataListener sensorListener = new SensorDataListener(this);
    
    /**
     * Created by the first getInstance call.
     */
    public static BluetoothHelper instance;

    public static BluetoothHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothHelper();
        }
        return instance;
    }

    public final void disconnectGatt() {
        // Both callbacks are cleared first, so the next connect is not treated as busy and builds
        // a fresh BleGattCallback.
        connectCallback = null;
        gattCallback = null;
        if (gattRef != null) {
            BluetoothGatt gatt = (BluetoothGatt) gattRef.get();
            if (gatt != null) {
                // Below S the link is closed at once. From S on, the close waits for
                // BLUETOOTH_CONNECT, so it runs later, after gattRef has already been cleared
                // below.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    try {
                        gatt.disconnect();
                        gatt.close();
                    } catch (Error e) {
                        AppContextUtil.log("disconnectBluetooth", e);
                    }
                } else {
                    NavigationHelper.getInstance().requestPermission("android.permission.BLUETOOTH_CONNECT", (allow, results) -> {
                        if (allow) {
                            try {
                                gatt.disconnect();
                                gatt.close();
                            } catch (Error e) {
                                AppContextUtil.log("disconnectBluetooth", e);
                            }
                        } else {
                            AppContextUtil.log("disconnectBluetooth", "not allow BLUETOOTH_CONNECT");
                        }
                    });
                }
            }
            // Cleared whether or not the close has happened yet; the permission lambda keeps its
            // own gatt reference.
            gattRef = null;
        }
    }

    public final void connect(int mode, BluetoothDevice device, String serviceUuid, String characteristicUuid, String hexString, ResultCallback callback) {
        // A null device or a pending connect is answered with an error tip and leaves all state
        // unchanged; otherwise the callback becomes connectCallback.
        if (device == null) {
            String msg = AppContextUtil.getApplication().getString(StringResIds.deviceUnavailableTip);
            callback.onResult(false, false, msg);
        } else {
            if (connectCallback != null) {
                String msg = AppContextUtil.getApplication().getString(StringResIds.bleBusyTip);
                callback.onResult(false, false, msg);
            } else {
                // Example: with a kept link to device A, a request for device B closes A's link
                // and leaves gattCallback null, so a new link is opened for B; a further request
                // for A would reuse A's link.
                BluetoothGatt kept = gattCallback == null ? null : gattCallback.gatt;
                if (kept != null && !device.equals(kept.getDevice())) {
                    // The kept link is another device's: close it, so this request opens its own.
                    disconnectGatt();
                }
                connectCallback = callback;
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    GattConnectCallback gattConnectCallback = new GattConnectCallback(this, mode);
                    // With no kept callback, connectGatt opens a link with autoConnect true.
                    // Otherwise the existing link takes the new parameters and rediscovers
                    // services; if that callback has no gatt yet, nothing is started here.
                    if (gattCallback == null) {
                        gattCallback = new BleGattCallback(mode, serviceUuid, characteristicUuid, hexString, gattConnectCallback);
                        gattRef = new WeakReference<>(device.connectGatt(AppContextUtil.getApplication(), true, gattCallback));
                    } else {
                        BluetoothGatt gatt = gattCallback.gatt;
                        if (gatt != null) {
                            gattCallback.mode = mode;
                            gattCallback.serviceUuid = serviceUuid;
                            gattCallback.characteristicUuid = characteristicUuid;
                            gattCallback.hexValue = hexString;
                            gattCallback.callback = gattConnectCallback;
                            gatt.discoverServices();
                        }
                    }
                } else {
                    // From S on, the same steps run in onConnectPermissionResult once
                    // BLUETOOTH_CONNECT is answered; connectCallback is already set, so other
                    // requests are refused as busy in the meantime.
                    NavigationHelper.getInstance().requestPermission("android.permission.BLUETOOTH_CONNECT",
                            (allow, results) -> onConnectPermissionResult(mode, device, serviceUuid, characteristicUuid, hexString, allow, results));
                }
            }
        }
    }

    public final void onConnectPermissionResult(int mode, BluetoothDevice device, String serviceUuid, String characteristicUuid, String hexString, boolean allow, Object results) {
        // Granted: the same open-or-reuse steps as the pre-S branch of connect.
        if (allow) {
            GattConnectCallback gattConnectCallback = new GattConnectCallback(this, mode);
            if (gattCallback == null) {
                gattCallback = new BleGattCallback(mode, serviceUuid, characteristicUuid, hexString, gattConnectCallback);
                gattRef = new WeakReference<>(device.connectGatt(AppContextUtil.getApplication(), true, gattCallback));
            } else {
                BluetoothGatt gatt = gattCallback.gatt;
                if (gatt != null) {
                    gattCallback.mode = mode;
                    gattCallback.serviceUuid = serviceUuid;
                    gattCallback.characteristicUuid = characteristicUuid;
                    gattCallback.hexValue = hexString;
                    gattCallback.callback = gattConnectCallback;
                    gatt.discoverServices();
                }
            }
        } else {
            // Denied: the stored callback gets the permission-denied tip and is cleared, so the
            // next connect is not refused as busy.
            if (connectCallback != null) {
                String msg = AppContextUtil.getApplication().getString(BaseStringIds.permissionDeniedTip);
                connectCallback.onResult(false, false, msg);
                connectCallback = null;
            }
        }
    }

    public final void onEnableBluetoothResult(ResultListener listener, BoolCallback callback, BleScanCallback scanner, int result, Intent data) {
        // RESULT_OK re-enters the scan start with first set to true, so the session made earlier
        // is reused and permissions are asked for again before scanning.
        if (result == Activity.RESULT_OK) {
            startBleScanWithPermission(listener, callback, true);
        } else {
            // Any other result ends the session the same way a denied permission does, and reports
            // a fixed message.
            scanner.active = false;
            scanner.callback = null;
            sessions.remove(listener);
            callback.onComplete(false, "请先打开蓝牙");
        }
    }

    /**
     * With first false, any session for this listener is deactivated, its scan stopped, and
     * replaced; with first true, an existing session is reused.
     */
    public final void startBleScanWithPermission(ResultListener listener, BoolCallback callback, boolean first) {
        BleScanCallback scanner = null;
        if (!first) {
            BleScanCallback last = (BleScanCallback) sessions.remove(listener);
            if (last != null) {
                last.active = false;
                last.callback = null;
                // stopScan ends only the old session's callback on the shared scanner; other
                // sessions keep scanning.
                if (leScanner != null) leScanner.stopScan(last);
            }
            scanner = new BleScanCallback(listener);
            sessions.put(listener, scanner);
        } else {
            Object value = sessions.get(listener);
            if (value instanceof BleScanCallback) {
                scanner = (BleScanCallback) value;
            } else {
                scanner = new BleScanCallback(listener);
                sessions.put(listener, scanner);
            }
        }

        // Example: on API 32 the list holds the four base entries, the two S entries and the two
        // storage entries, eight in all. On 33 the storage pair becomes the two media entries. On
        // 34 and later there are three media entries, nine in all. Below 31 it is four plus
        // storage, six.
        ArrayList<String> list = new ArrayList<>();
        list.add("android.permission.BLUETOOTH");
        list.add("android.permission.BLUETOOTH_ADMIN");
        list.add("android.permission.ACCESS_COARSE_LOCATION");
        list.add("android.permission.ACCESS_FINE_LOCATION");
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= Build.VERSION_CODES.S) {
            list.add("android.permission.BLUETOOTH_SCAN");
            list.add("android.permission.BLUETOOTH_CONNECT");
        }
        if (sdk >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            list.add("android.permission.READ_MEDIA_IMAGES");
            list.add("android.permission.READ_MEDIA_VIDEO");
            list.add("android.permission.READ_MEDIA_VISUAL_USER_SELECTED");
        } else if (sdk == Build.VERSION_CODES.TIRAMISU) {
            list.add("android.permission.READ_MEDIA_IMAGES");
            list.add("android.permission.READ_MEDIA_VIDEO");
        } else {
            list.add("android.permission.READ_EXTERNAL_STORAGE");
            list.add("android.permission.WRITE_EXTERNAL_STORAGE");
        }
        // Copied into an array because requestPermissions takes a String[].
        String[] permissions = new String[list.size()];
        for (int i = 0; i < permissions.length; i++) {
            permissions[i] = list.get(i);
        }

        // A final copy lets the lambda capture the chosen session.
        final BleScanCallback session = scanner;
        NavigationHelper.getInstance().requestPermissions(permissions,
                (allow, results) -> onScanPermissionResult(session, listener, callback, allow, results));
    }

    /**
     * Always answers the callback; with no session or no LE scanner success is reported. leScanner
     * is cleared once no session scans, on API 31+ only after the permission answer.
     */
    public final void stopBleScan(ResultListener listener, ResultCallback callback) {
        Object session = sessions.remove(listener);
        // The session is deactivated and detached before any stop call, so it stays ended even if
        // stopScan throws or the permission is denied.
        if (session instanceof BleScanCallback) {
            BleScanCallback scanner = (BleScanCallback) session;
            scanner.active = false;
            scanner.callback = null;
            if (leScanner != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    try {
                        leScanner.stopScan(scanner);
                        callback.onResult(true, false, null);
                    } catch (Exception e) {
                        callback.onResult(false, false, e);
                    }
                    if (sessions.isEmpty()) leScanner = null;
                } else {
                    // The stop waits for BLUETOOTH_SCAN. sessions is checked again inside the
                    // answer, so a scan started in the meantime keeps leScanner.
                    NavigationHelper.getInstance().requestPermission("android.permission.BLUETOOTH_SCAN", (allow, results) -> {
                        if (allow) {
                            try {
                                leScanner.stopScan(scanner);
                                callback.onResult(true, false, null);
                            } catch (Exception e) {
                                callback.onResult(false, false, e);
                            }
                        } else {
                            String msg = AppContextUtil.getApplication().getString(BaseStringIds.permissionDeniedTip);
                            callback.onResult(false, false, msg);
                        }
                        if (sessions.isEmpty()) leScanner = null;
                    });
                }
            } else {
                callback.onResult(true, false, null);
            }
        } else {
            if (sessions.isEmpty()) leScanner = null;
            callback.onResult(true, false, null);
        }
    }

    public final void onScanPermissionResult(BleScanCallback scanner, ResultListener listener, BoolCallback callback, boolean allow, Object results) {
        // Denied: the session is ended, and the denied tip gets a label for each permission group
        // that was refused.
        if (!allow) {
            scanner.active = false;
            scanner.callback = null;
            sessions.remove(listener);
            StringBuilder builder = new StringBuilder();
            // The location, Bluetooth and storage groups are each appended once, with a leading
            // separator; other names, such as the media permissions, add nothing. Example:
            // FINE_LOCATION, COARSE_LOCATION and BLUETOOTH_SCAN give two labels, location then
            // Bluetooth.
            if (results instanceof ArrayList && ((ArrayList) results).size() > 0) {
                for (String permission : (ArrayList<String>) results) {
                    if (permission.contains("LOCATION")) {
                        if (builder.indexOf("定位") == -1) {
                            builder.append("，定位");
                        }
                    } else if (permission.contains("BLUETOOTH")) {
                        if (builder.indexOf("蓝牙") == -1) {
                            builder.append("，蓝牙");
                        }
                    } else if (permission.contains("STORAGE")) {
                        if (builder.indexOf("存储") == -1) {
                            builder.append("，存储");
                        }
                    }
                }
            }
            String notice = AppContextUtil.getApplication().getString(BaseStringIds.permissionDeniedTip);
            // The first leading separator is replaced by a colon, so the notice reads tip, colon,
            // then the labels joined by separators; with no labels the tip is used alone.
            notice += builder.length() > 0 ? builder.replace(0, 1, "：").toString() : "";
            callback.onComplete(false, notice);
        } else {
            try {
                // Any exception from here on, including one while getting the adapter, ends the
                // session in the catch below.
                BluetoothAdapter adapter = ((BluetoothManager) AppContextUtil.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
                // Bluetooth off: the system enable screen is shown, and the flow continues in
                // onEnableBluetoothResult.
                if (!adapter.isEnabled()) {
                    Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    NavigationHelper.getInstance().startActivityForResult(intent, (result, data) -> {
                        onEnableBluetoothResult(listener, callback, scanner, result, data);
                    });
                } else {
                    // Overwrites the shared scanner; getBluetoothLeScanner returns null while the
                    // adapter is not on, and that case ends the session.
                    leScanner = adapter.getBluetoothLeScanner();
                    if (leScanner == null) {
                        scanner.active = false;
                        scanner.callback = null;
                        sessions.remove(listener);
                        callback.onComplete(false, "请先打开ble蓝牙");
                    } else {
                        // The settings ask for immediate (report delay 0), low-latency reports of
                        // every advertisement; on O and later, extended advertisements on the 1M
                        // PHY are included too. The null filter list reports all devices.
                        ScanSettings.Builder builder = new ScanSettings.Builder();
                        builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                        builder.setReportDelay(0);
                        builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
                        builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
                        builder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            builder.setLegacy(false);
                            builder.setPhy(BluetoothDevice.PHY_LE_1M_MASK);
                        }
                        leScanner.startScan(null, builder.build(), scanner);
                        // Success is reported as soon as startScan returns; scan results go to the
                        // session callback.
                        callback.onComplete(true, null);
                    }
                }
            } catch (Exception e) {
                scanner.active = false;
                scanner.callback = null;
                sessions.remove(listener);
                callback.onComplete(false, e);
            }
        }
    }

    public final void startAdvertise(String serviceUuid, String userId, ResultCallback callback) {
        // Below S it advertises at once; from S on, both CONNECT and ADVERTISE must be granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            startAdvertising(serviceUuid, userId, callback);
        } else {
            NavigationHelper.getInstance().requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT",
                            "android.permission.BLUETOOTH_ADVERTISE"}, (allow, results) -> {
                if (allow) {
                    startAdvertising(serviceUuid, userId, callback);
                } else {
                    String msg = AppContextUtil.getApplication().getString(BaseStringIds.permissionDeniedTip);
                    callback.onResult(false, false, msg);
                }
            });
        }
    }

    public static void startAdvertising(String serviceUuid, String userId, ResultCallback callback) {
        // Any exception is reported through the callback, including one from a malformed
        // serviceUuid in ParcelUuid.fromString or from a null advertiser.
        try {
            BluetoothAdapter adapter = ((BluetoothManager) AppContextUtil.getApplication()
                    .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            // enable() only starts the switch-on; the code carries on without waiting for it.
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
            // The adapter name is changed and, through setIncludeDeviceName, sent in the
            // advertisement.
            adapter.setName("navibeacon");

            BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();

            AdvertiseSettings.Builder builder = new AdvertiseSettings.Builder();
            builder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            builder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            // Advertising stops by itself after 5000 ms, and it is non-connectable, so peers can
            // only read the payload.
            builder.setTimeout(5000);
            builder.setConnectable(false);

            AdvertiseData.Builder advertiseBuilder = new AdvertiseData.Builder();
            advertiseBuilder.setIncludeDeviceName(true);
            advertiseBuilder.setIncludeTxPowerLevel(false);
            // Manufacturer data is one marker byte followed by the user id written by appendLong.
            // A userId that is not a decimal long, such as "abc" or a 20-digit number, is sent as
            // 0.
            byte[] mark = new byte[]{1};
            ByteArrayBuilder buffer = new ByteArrayBuilder();
            buffer.append(mark);
            long uid = 0;
            try {
                uid = Long.parseLong(userId);
            } catch (Exception e) {
            }
            buffer.appendLong(uid);
            advertiseBuilder.addManufacturerData(64991, buffer.toByteArray());
            advertiseBuilder.addServiceUuid(ParcelUuid.fromString(serviceUuid));

            advertiser.startAdvertising(builder.build(),
                    advertiseBuilder.build(), null, new AdvertiseResultCallback(callback));
        } catch (Exception e) {
            callback.onResult(false, false, e);
        }
    }

    public final void startSensors() {
        if (sensorsStarted) return;
        sensorsStarted = true;
        // Old samples are dropped so that averaging starts fresh.
        magnetSamples = null;
        linearAccelSamples = null;
        accelSamples = null;
        try {
            // One listener is registered for the magnetic field, linear acceleration and
            // accelerometer at the UI rate; any exception resets the flag so a later call can try
            // again.
            sensorManager = (SensorManager) AppContextUtil.getApplication().getSystemService(Context.SENSOR_SERVICE);
            Sensor magnet = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(sensorListener, magnet, SensorManager.SENSOR_DELAY_UI);
            Sensor linear = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            sensorManager.registerListener(sensorListener, linear, SensorManager.SENSOR_DELAY_UI);
            Sensor accel = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accel, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception e) {
            sensorsStarted = false;
            AppContextUtil.log(BluetoothHelper.class.getName(), e);
        }
    }

    public final void stopSensors() {
        // Unregistering by listener alone removes it from all three sensors; the manager is
        // dropped, so the next startSensors fetches it again.
        sensorsStarted = false;
        magnetSamples = null;
        linearAccelSamples = null;
        accelSamples = null;
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
        }
    }
}
