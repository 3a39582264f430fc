/*
 * Wraps Android Bluetooth LE for the app: single GATT requests to a device, a short
 * non-connectable advertisement carrying a numeric user id, scans on behalf of several listeners,
 * and a separate motion-sensor feed. Most Bluetooth entry points ask NavigationHelper for runtime
 * permissions (from API 31 on, or always for scanning) and continue in a matching
 * permission-result method. GATT requests share one GattHandler and one pending callback, so only
 * one request runs at a time. The handler's callback chain answers through a GattResultListener,
 * which then closes or keeps the link. Scans keep one ScanHandler per listener in a map, and all
 * of them share a single scanner field.
 */
package app.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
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

import io.cytanix.navi.StringResIds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Deprecated platform calls are used on purpose for older API levels, such as setting values on
 * characteristics and descriptors and the two-argument writeDescriptor.
 */
@SuppressWarnings("deprecation")
public final class BleHelper {

    /**
     * Null when no link is set up. While it is non-null, connectGatt reuses this handler's
     * connection instead of opening another one; disconnect clears it.
     */
    private GattHandler gattHandler;
    /**
     * Cached pending callback — set before permission request, used after.
     */
    private ResultCallback pendingCallback;
    /**
     * Weak reference to the current link. It is replaced each time a GATT answer arrives and is
     * read by disconnect to close that link.
     */
    private WeakReference gattRef;
    /**
     * Maps each ResultListener to the ScanHandler that delivers its results, so a listener has at
     * most one handler at a time.
     */
    private final HashMap scanHandlers = new HashMap<>();

    private static BleHelper instance;

    /**
     * Created on first call; every caller shares the GATT, scan and sensor state held in this one
     * object.
     */
    public static BleHelper getInstance() {
        if (instance == null) {
            instance = new BleHelper();
        }
        return instance;
    }

    /**
     * Mode 0: one read or write, after which the link is closed whatever the outcome.
     */
    public void connectPlain(BluetoothDevice device, String uuidService, String uuidChar, String writeData, ResultCallback callback) {
        connect(0, device, uuidService, uuidChar, writeData, callback);
    }

    /**
     * Mode 2: a successful write is not answered by its completion but by the next characteristic
     * change on the link. A working link is kept afterwards.
     */
    public void connectMode2(BluetoothDevice device, String uuidService, String uuidChar, String writeData, ResultCallback callback) {
        connect(2, device, uuidService, uuidChar, writeData, callback);
    }

    /**
     * Mode 1: notification or indication is switched on for the characteristic and nothing is
     * written. A working link is kept.
     */
    public void connectNotify(BluetoothDevice device, String uuidService, String uuidChar, ResultCallback callback) {
        connect(1, device, uuidService, uuidChar, null, callback);
    }

    public void connect(final int connectMode, final BluetoothDevice device, final String uuidService, final String uuidChar, final String writeData, final ResultCallback callback) {
        // A null device is refused at once, before any state is touched.
        if (device == null) {
            callback.onResult(false, false, AppContextUtil.getApplication().getString(StringResIds.deviceUnavailableTip));
            return;
        }
        // A new request is refused while an earlier one is still waiting. pendingCallback is
        // cleared when the answer arrives, when permission is denied, or by disconnect.
        if (pendingCallback != null) {
            callback.onResult(false, false, AppContextUtil.getApplication().getString(StringResIds.bleBusyTip));
            return;
        }
        if (gattHandler != null && gattHandler.gatt != null && !device.equals(gattHandler.gatt.getDevice())) {
            // The kept link is another device's: close it, so this request opens its own.
            disconnect();
        }
        // Stored before any permission prompt so that either the GATT answer or the denial message
        // can reach the caller.
        pendingCallback = callback;
        // Below API 31 no runtime connect permission exists, so the link is opened at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            connectGatt(connectMode, device, uuidService, uuidChar, writeData);
        } else {
            NavigationHelper.getInstance().requestPermission(Manifest.permission.BLUETOOTH_CONNECT, (allGranted, result) ->
                    onConnectPermissionResult(connectMode, device, uuidService, uuidChar, writeData, allGranted, result));
        }
    }

    /**
     * Either opens a new link through a fresh handler or hands the request to the existing
     * handler. In both cases the answer arrives through the listener built here.
     */
    public void connectGatt(final int connectMode, final BluetoothDevice device, final String uuidService, final String uuidChar, final String writeData) {
        final GattResultListener listener = new GattResultListener() {
            @SuppressLint("MissingPermission")
            @Override
            protected void onResult(BluetoothGatt bluetoothGatt, boolean success, Object result) {
                // Keeps the link the answer came from so that a later disconnect can close it.
                gattRef = new WeakReference(bluetoothGatt);
                // pendingCallback is answered only once and then cleared, which also frees connect
                // for the next request.
                if (pendingCallback != null) {
                    pendingCallback.onResult(success, false, result);
                    pendingCallback = null;
                }
                // Mode 0 always closes after answering. Modes 1 and 2 close only on failure and
                // keep a working link for the next request.
                if (connectMode == 0) {
                    disconnect();
                } else if (!success) {
                    disconnect();
                }
            }
        };
        if (gattHandler == null) {
            gattHandler = new GattHandler(connectMode, uuidService, uuidChar, writeData, listener);
            // With autoConnect true, the system connects whenever the device becomes reachable
            // instead of failing after a short attempt. The link is kept so disconnect can close it
            // before it connects.
            gattRef = new WeakReference(device.connectGatt(AppContextUtil.getApplication(), true, gattHandler));
        } else {
            // configure takes effect only after the handler has recorded a connected link. Before
            // that, the handler keeps the settings and listener it was created with.
            gattHandler.configure(connectMode, uuidService, uuidChar, writeData, listener);
        }
    }

    /**
     * Continues connect once the BLUETOOTH_CONNECT prompt returns. On denial the waiting caller
     * gets noPermissionTip and the busy state is cleared.
     */
    private void onConnectPermissionResult(int connectMode, BluetoothDevice device, String uuidService, String uuidChar, String writeData, boolean allGranted, Object result) {
        if (allGranted) {
            connectGatt(connectMode, device, uuidService, uuidChar, writeData);
        } else if (pendingCallback != null) {
            pendingCallback.onResult(false, false, AppContextUtil.getApplication().getString(BaseStringIds.noPermissionTip));
            pendingCallback = null;
        }
    }

    /**
     * From API 31 both the connect and advertise permissions must be granted before advertising
     * starts; below that it starts at once.
     */
    public void startAdvertisingWithPermission(final String serviceUuid, final String userId, final ResultCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            startAdvertising(serviceUuid, userId, callback);
        } else {
            NavigationHelper.getInstance()
                    .requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE},
                            (allGranted, result) -> onAdvertisePermissionResult(serviceUuid, userId, callback, allGranted, result));
        }
    }

    public void startAdvertising(String serviceUuid, final String userId, final ResultCallback resultCallback) {
        BluetoothLeAdvertiser bluetoothAdvertiser = null;
        // Any exception here, including a null manager or advertiser or a malformed serviceUuid,
        // is reported through resultCallback instead of being thrown.
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) AppContextUtil.getApplication().getSystemService(Application.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            // enable only starts switching the adapter on. The code does not wait for it and
            // carries on setting up the advertisement.
            if (!adapter.isEnabled()) {
                adapter.enable();
            }
            // The adapter name is set here because setIncludeDeviceName below places it in the
            // advertisement.
            adapter.setName("demobeacon");
            bluetoothAdvertiser = adapter.getBluetoothLeAdvertiser();
            AdvertiseSettings.Builder advertiseSettingsBuilder = new AdvertiseSettings.Builder();
            advertiseSettingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY);
            advertiseSettingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
            // The timeout is in milliseconds, so advertising stops by itself after 5000 ms.
            advertiseSettingsBuilder.setTimeout(1000 * 5);
            // Non-connectable: scanners can read the data but cannot open a link to this device.
            advertiseSettingsBuilder.setConnectable(false);
            AdvertiseData.Builder advertiseDataBuilder = new AdvertiseData.Builder();
            advertiseDataBuilder.setIncludeDeviceName(true);
            advertiseDataBuilder.setIncludeTxPowerLevel(false);
            // Manufacturer field payload; its layout is described at encodePayload.
            byte[] manufacturerSpecificData = encodePayload(userId);
            advertiseDataBuilder.addManufacturerData(0xFDDF, manufacturerSpecificData);
            advertiseDataBuilder.addServiceUuid(ParcelUuid.fromString(serviceUuid));
            // There is no scan response, so the name, manufacturer data and service UUID must all
            // fit in the main packet. If they do not, the platform reports it through
            // onStartFailure.
            bluetoothAdvertiser.startAdvertising(advertiseSettingsBuilder.build(), advertiseDataBuilder.build(), null, new AdvertiseCallback() {
                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    super.onStartSuccess(settingsInEffect);
                    // Success carries no content.
                    resultCallback.onResult(true, false, null);
                }

                @Override
                public void onStartFailure(int errorCode) {
                    super.onStartFailure(errorCode);
                    // The failure text is a fixed prefix followed by the platform's numeric error
                    // code.
                    resultCallback.onResult(false, false, "\u5e7f\u64ad\u5931\u8d25\uff1a" + errorCode);
                }
            });
        } catch (Exception exception) {
            resultCallback.onResult(false, false, exception);
        }
    }

    /**
     * Continues advertising once the permission prompt returns; on denial the caller gets
     * noPermissionTip.
     */
    private void onAdvertisePermissionResult(String serviceUuid, String userId, ResultCallback callback, boolean allGranted, Object result) {
        if (allGranted) {
            startAdvertising(serviceUuid, userId, callback);
        } else {
            callback.onResult(false, false, AppContextUtil.getApplication().getString(BaseStringIds.noPermissionTip));
        }
    }

    /**
     * The payload is a single byte 1 followed by userId parsed as a decimal long. Text that does not
     * parse becomes 0: "12345" gives 12345, while "abc" or "9223372036854775808" (one past
     * Long.MAX_VALUE) gives 0.
     */
    @SuppressLint("MissingPermission")
    private byte[] encodePayload(String userId) {
        // A fixed prefix byte of 1 comes before the id.
        byte[] bytePrefix = new byte[]{1};
        ByteArrayBuilder builder = new ByteArrayBuilder();
        builder.append(bytePrefix);
        long uid;
        try {
            uid = Long.parseLong(userId);
        } catch (Exception e) {
            uid = 0;
        }
        builder.appendLong(uid);
        return builder.toByteArray();
    }

    /**
     * The pending callback and handler are cleared first. A request answered after this point
     * reaches no caller, and the next connect builds a new handler and a new link.
     */
    public void disconnect() {
        pendingCallback = null;
        gattHandler = null;
        if (gattRef != null) {
            BluetoothGatt gatt = (BluetoothGatt) gattRef.get();
            if (gatt != null) {
                // Below API 31 the link is closed at once. From API 31, closing waits for the
                // connect permission, so the link is captured in the lambda because gattRef is
                // cleared right after.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    closeGatt(gatt);
                } else {
                    NavigationHelper.getInstance().requestPermission(Manifest.permission.BLUETOOTH_CONNECT, (allGranted, result) ->
                            onDisconnectPermissionResult(gatt, allGranted, result));
                }
            }
            gattRef = null;
        }
    }

    @SuppressLint("MissingPermission")
    private void closeGatt(BluetoothGatt gatt) {
        try {
            // disconnect ends the connection and close releases the client; this object is not
            // used again afterwards.
            gatt.disconnect();
            gatt.close();
        } catch (Error e) {
            // Only Error throwables from disconnect or close are caught here, and they are logged
            // instead of rethrown.
            AppContextUtil.log("disconnectBluetooth", e);
        }
    }

    /**
     * If the connect permission is denied, the link is left as it is and only a log line records
     * it.
     */
    private void onDisconnectPermissionResult(BluetoothGatt gatt, boolean allGranted, Object result) {
        if (allGranted) {
            closeGatt(gatt);
        } else {
            AppContextUtil.log("disconnectBluetooth", "not allow BLUETOOTH_CONNECT");
        }
    }

    /**
     * Runs one request on a link as a chain of platform callbacks: a connected state triggers
     * service discovery, and onServicesDiscovered then reads, writes or enables notification. The
     * completion callback that matches the mode answers the listener and clears callback, after
     * which further events are ignored.
     */
    private static class GattHandler extends BluetoothGattCallback {

        /**
         * The standard Client Characteristic Configuration descriptor (0x2902), which a client
         * writes to switch notification or indication on.
         */
        private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

        /**
         * 0, 1 or 2, as set by connectPlain, connectNotify and connectMode2. Every check here
         * tests only for 0 or 1, so 2 behaves like 0 except when a write is answered.
         */
        private int connectMode;
        private String uuidService;
        private String uuidChar;
        /**
         * Hex text to write, or null to read the characteristic instead.
         */
        private String writeData;
        private GattResultListener callback;
        /**
         * Set when the link connects and cleared on a disconnect seen while a request waits.
         * configure needs it to run a new request on the same link.
         */
        private BluetoothGatt gatt;

        private GattHandler(int connectMode, String uuidService, String uuidChar, String writeData, GattResultListener listener) {
            this.connectMode = connectMode;
            this.uuidService = uuidService;
            this.uuidChar = uuidChar;
            this.writeData = writeData;
            this.callback = listener;
        }

        /**
         * Points the handler at a new request on the already connected link.
         */
        private void configure(int connectMode, String uuidService, String uuidChar, String writeData, GattResultListener listener) {
            if (this.gatt == null) {
                return;
            }
            this.connectMode = connectMode;
            this.uuidService = uuidService;
            this.uuidChar = uuidChar;
            this.writeData = writeData;
            this.callback = listener;
            // Discovery is run again so that onServicesDiscovered performs the new request on the
            // open link.
            this.gatt.discoverServices();
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Once a request has been answered, later reads are ignored.
            if (callback == null) {
                return;
            }
            byte[] data = characteristic.getValue();
            // A successful read answers with the characteristic's bytes; any other status answers
            // with requestFailedTip.
            boolean read = status == BluetoothGatt.GATT_SUCCESS;
            callback.onResult(gatt, read, read ? data : AppContextUtil.getApplication().getString(StringResIds.requestFailedTip));
            callback = null;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Mode 0 is answered with the bytes written; a failed write in any mode as a failure.
            boolean written = status == BluetoothGatt.GATT_SUCCESS;
            // In mode 2 a successful write is left unanswered here, so that the following
            // characteristic change can answer it.
            if ((connectMode == 0 || !written) && callback != null) {
                callback.onResult(gatt, written, written ? characteristic.getValue() : AppContextUtil.getApplication().getString(StringResIds.requestFailedTip));
                callback = null;
            }
        }

        /**
         * The first change after a request answers it with the characteristic's current bytes.
         * Later changes are dropped until another request sets a new callback.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if (callback == null) {
                return;
            }
            callback.onResult(gatt, true, characteristic.getValue());
            callback = null;
        }

        /**
         * API 33 overload. It answers the same way as the older one, using
         * characteristic.getValue() for the content.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            super.onCharacteristicChanged(gatt, characteristic, value);
            if (callback == null) {
                return;
            }
            callback.onResult(gatt, true, characteristic.getValue());
            callback = null;
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            // In mode 1 the result is whichever comes first: this descriptor write, with null
            // content, or the first characteristic change, with its bytes. A failed write is a failure.
            boolean written = status == BluetoothGatt.GATT_SUCCESS;
            if (connectMode == 1 && callback != null) {
                callback.onResult(gatt, written, written ? null : AppContextUtil.getApplication().getString(StringResIds.requestFailedTip));
                callback = null;
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
            super.onConnectionStateChange(bluetoothGatt, status, newState);
            // Once the request is answered, callback is null and later state changes are not
            // recorded. gatt therefore keeps the last connected link for configure.
            if (callback == null) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = bluetoothGatt;
                // Discovery starts only after connecting, and its result drives the request in
                // onServicesDiscovered.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // A disconnect that comes before the answer fails the request with
                // disconnectedTip.
                callback.onResult(bluetoothGatt, false, AppContextUtil.getApplication().getString(StringResIds.disconnectedTip));
                callback = null;
                gatt = null;
            }
        }

        @SuppressLint("MissingPermission")
        @Override
        public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
            super.onServicesDiscovered(bluetoothGatt, status);
            if (callback == null) {
                return;
            }
            // A failed discovery fails the request with discoverFailedTip.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                callback.onResult(bluetoothGatt, false, AppContextUtil.getApplication().getString(StringResIds.discoverFailedTip));
                callback = null;
                return;
            }
            // uuidService and uuidChar must be valid UUID strings, because UUID.fromString throws
            // on malformed text.
            BluetoothGattService service = bluetoothGatt.getService(UUID.fromString(uuidService));
            if (service == null) {
                callback.onResult(bluetoothGatt, false, AppContextUtil.getApplication().getString(StringResIds.serviceMissingTip));
                callback = null;
                return;
            }
            UUID charUuid = UUID.fromString(uuidChar);
            if (connectMode == 1) {
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
                if (characteristic == null) {
                    callback.onResult(bluetoothGatt, false, AppContextUtil.getApplication().getString(StringResIds.serviceMissingTip));
                    callback = null;
                    return;
                }
                // setCharacteristicNotification only enables local delivery. The device starts
                // sending once the configuration descriptor below has been written.
                boolean setNotifyResult = bluetoothGatt.setCharacteristicNotification(characteristic, true);
                if (setNotifyResult) {
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    // If no descriptor matches CLIENT_CONFIG, nothing is written, and the answer
                    // can then only come from a later characteristic change.
                    if (descriptors != null && descriptors.size() > 0) {
                        for (int k = 0; k < descriptors.size(); k++) {
                            BluetoothGattDescriptor descriptor = descriptors.get(k);
                            // Only the client configuration descriptor turns notification on.
                            if (!CLIENT_CONFIG.equals(descriptor.getUuid())) continue;
                            // When both bits are set, notification is chosen.
                            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                            }
                            // From API 33 the value is passed in the call; the older call writes
                            // the value set above.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                bluetoothGatt.writeDescriptor(descriptor, descriptor.getValue());
                            } else {
                                bluetoothGatt.writeDescriptor(descriptor);
                            }
                        }
                    }
                } else {
                    // If local notification cannot be enabled, the request fails with a fixed
                    // message.
                    callback.onResult(bluetoothGatt, false, "\u627e\u4e0d\u5230\u8bbe\u5907");
                    callback = null;
                }
            } else {
                // Modes 0 and 2 share this path: the characteristic is read or written depending
                // on whether writeData is null.
                BluetoothGattCharacteristic characteristic = service.getCharacteristic(charUuid);
                if (characteristic != null) {
                    if (writeData == null) {
                        // readCharacteristic returning false means the read was not queued, so no
                        // onCharacteristicRead will follow and the failure is answered here.
                        boolean readRequest = bluetoothGatt.readCharacteristic(characteristic);
                        if (!readRequest) {
                            callback.onResult(bluetoothGatt, false, AppContextUtil.getApplication().getString(StringResIds.requestFailedTip));
                            callback = null;
                        }
                    } else {
                        // The default write type asks the device for a response, so
                        // onCharacteristicWrite reports the device's acknowledgement.
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        // writeData is read as pairs of hex digits, and an odd trailing digit is
                        // dropped. For example, "0A1F3" has length 5, which gives 2 bytes: 0x0A
                        // and 0x1F.
                        int writeLength = writeData.length();
                        byte[] valueByte = new byte[writeLength / 2];
                        for (int k = 0; k < valueByte.length; k++) {
                            try {
                                // Short.decode reads the pair as hex and byteValue keeps the low 8
                                // bits, so "FF" decodes to 255 and is stored as the byte -1.
                                valueByte[k] = Short.decode("0x" + writeData.substring(k * 2, k * 2 + 2)).byteValue();
                            } catch (Exception e) {
                                // A pair that is not valid hex becomes 0, so "ZZ10" is written as
                                // 0x00 0x10.
                                valueByte[k] = 0;
                            }
                        }
                        characteristic.setValue(valueByte);
                        boolean writeRequest = bluetoothGatt.writeCharacteristic(characteristic);
                        // A queued write is answered once it completes, in onCharacteristicWrite;
                        // in mode 2 a written command is answered by the device's reply.
                        if (!writeRequest) {
                            callback.onResult(bluetoothGatt, false, AppContextUtil.getApplication().getString(StringResIds.requestFailedTip));
                            callback = null;
                        }
                    }
                } else {
                    callback.onResult(bluetoothGatt, false, AppContextUtil.getApplication().getString(StringResIds.serviceMissingTip));
                    callback = null;
                }
            }
        }
    }

    /**
     * The single answer hook for GattHandler. content is a byte array after a successful read,
     * write or change, null after a successful descriptor write in mode 1, and a message string on
     * failure.
     */
    private static abstract class GattResultListener {
        protected abstract void onResult(BluetoothGatt bluetoothGatt, boolean success, Object content);
    }

    /**
     * When resume is false, any earlier handler for this listener is released and its scan
     * stopped, so late results from it are dropped. When resume is true the existing handler is
     * reused; this path is taken after the user turns Bluetooth on.
     */
    public void startScan(final ResultListener listener, final BoolCallback booleanCallback, final boolean resume) {
        ScanHandler scanHandler;
        if (!resume) {
            scanHandler = (ScanHandler) scanHandlers.remove(listener);
            if (scanHandler != null) {
                scanHandler.release();
                // The old scan is stopped only if a scanner was obtained earlier; otherwise the
                // released handler is simply dropped.
                if (scanner != null) scanner.stopScan(scanHandler);
            }
            scanHandler = new ScanHandler(listener);
            scanHandlers.put(listener, scanHandler);
        } else {
            // On resume the existing handler is kept, and one is created only if the listener has
            // none.
            scanHandler = (ScanHandler) scanHandlers.get(listener);
            if (scanHandler == null) {
                scanHandler = new ScanHandler(listener);
                scanHandlers.put(listener, scanHandler);
            }
        }
        // Final copy so the permission lambda can capture it.
        final ScanHandler handler = scanHandler;

        ArrayList<String> permissionList = new ArrayList<>();
        permissionList.add(Manifest.permission.BLUETOOTH);
        permissionList.add(Manifest.permission.BLUETOOTH_ADMIN);
        permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // From API 31 the nearby-device scan and connect permissions are requested as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        // Media permissions by level: API 34 and up adds partial visual selection, exactly API 33
        // gets images and video, and lower levels get external storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
            permissionList.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            permissionList.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissionList.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        String[] permissions = new String[permissionList.size()];
        for (int i = 0; i < permissions.length; i++) {
            permissions[i] = permissionList.get(i);
        }

        // Permissions are requested on every API level, and onScanPermissionResult continues with
        // the handler chosen above.
        NavigationHelper.getInstance().requestPermissions(permissions,
                (allGranted, result) -> onScanPermissionResult(handler, listener, booleanCallback, allGranted, result));
    }

    private void onScanPermissionResult(ScanHandler scanHandler, ResultListener listener, BoolCallback booleanCallback, boolean allGranted, Object result) {
        // On denial the handler is released and removed, so this listener has no scan left.
        if (!allGranted) {
            scanHandler.release();
            scanHandlers.remove(listener);
            StringBuilder builder = new StringBuilder();
            // result is expected to be a list of denied permission names. Each category label is
            // appended once, and each label begins with the same separator character.
            if (result instanceof ArrayList) {
                ArrayList requestList = (ArrayList) result;
                if (requestList.size() > 0) {
                    for (String permission : (ArrayList<String>) requestList) {
                        // For example, denying ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION and
                        // BLUETOOTH_SCAN adds the location label once, because of the indexOf
                        // check, and then the Bluetooth label. READ_MEDIA_IMAGES matches no
                        // category and adds nothing.
                        if (permission.contains("LOCATION")) {
                            if (builder.indexOf("\u5b9a\u4f4d") == -1) {
                                builder.append("\uff0c\u5b9a\u4f4d");
                            }
                        } else if (permission.contains("BLUETOOTH")) {
                            if (builder.indexOf("\u84dd\u7259") == -1) {
                                builder.append("\uff0c\u84dd\u7259");
                            }
                        } else if (permission.contains("STORAGE")) {
                            if (builder.indexOf("\u5b58\u50a8") == -1) {
                                builder.append("\uff0c\u5b58\u50a8");
                            }
                        }
                    }
                    if (builder.length() > 0) {
                        // The separator in front of the first label is replaced by a different
                        // fixed character. If no category matched, the builder stays empty and
                        // only noPermissionTip is sent.
                        builder.replace(0, 1, "\uff1a");
                    }
                }
            }
            booleanCallback.onComplete(false, new StringBuilder().append(AppContextUtil.getApplication().getString(BaseStringIds.noPermissionTip)).append(builder).toString());
            return;
        }
        try {
            BluetoothManager bluetoothManager = (BluetoothManager) AppContextUtil.getApplication().getSystemService(Application.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = bluetoothManager.getAdapter();
            if (!adapter.isEnabled()) {
                // If the adapter is off, the user is asked to turn it on, and the scan continues
                // only after that activity returns.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                NavigationHelper.getInstance().startActivityForResult(enableBtIntent, (resultCode, data) -> {
                    // The scan restarts with resume true so the same handler is kept.
                    if (resultCode == Activity.RESULT_OK) {
                        // Going through startScan again repeats the permission request, which then
                        // arrives back here with the adapter on.
                        startScan(listener, booleanCallback, true);
                    } else {
                        scanHandler.release();
                        scanHandlers.remove(listener);
                        booleanCallback.onComplete(false, "\u8bf7\u5148\u6253\u5f00\u84dd\u7259");
                    }
                });
            } else {
                // Stored in the shared field used by every listener's scan. The platform returns
                // null when LE scanning is not available.
                scanner = adapter.getBluetoothLeScanner();
                if (scanner == null) {
                    scanHandler.release();
                    scanHandlers.remove(listener);
                    booleanCallback.onComplete(false, "\u8bf7\u5148\u6253\u5f00ble\u84dd\u7259");
                } else {
                    // Success is reported as soon as the scan has started, before any result
                    // arrives. A later scan failure only reaches onScanFailed, which logs it.
                    scanner.startScan(getScanFilters(), buildScanSettings(), scanHandler);
                    booleanCallback.onComplete(true, null);
                }
            }
        } catch (Exception exception) {
            // Any exception, including a null manager or adapter, ends the attempt and is passed
            // to booleanCallback as content.
            scanHandler.release();
            scanHandlers.remove(listener);
            booleanCallback.onComplete(false, exception);
        }
    }

    @SuppressLint("MissingPermission")
    public void stopScan(final ResultListener listener, final ResultCallback callback) {
        // The handler is released first, so results stop reaching the listener even if stopping
        // fails or permission is refused. scanner is cleared once no listener scans.
        ScanHandler scanHandler = (ScanHandler) scanHandlers.remove(listener);
        if (scanHandler != null) {
            scanHandler.release();
        } else {
            // A listener with no handler counts as already stopped.
            if (scanHandlers.isEmpty()) scanner = null;
            callback.onResult(true, false, null);
            return;
        }
        // No scanner means no scan was ever started for this handler, so stopping trivially
        // succeeds.
        if (scanner == null) {
            callback.onResult(true, false, null);
            return;
        }
        final ScanHandler finalHandler = scanHandler;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            try {
                scanner.stopScan(finalHandler);
                callback.onResult(true, false, null);
            } catch (Exception exception) {
                callback.onResult(false, false, exception);
            }
            // scanner is cleared only once no listener remains, because all handlers share it.
            if (scanHandlers.isEmpty()) scanner = null;
        } else {
            // From API 31, stopping waits for BLUETOOTH_SCAN. The handler is already released
            // either way, so a denial leaves the platform scan running but delivering nothing.
            NavigationHelper.getInstance().requestPermission(Manifest.permission.BLUETOOTH_SCAN, (allGranted, result) -> {
                if (allGranted) {
                    try {
                        scanner.stopScan(finalHandler);
                        callback.onResult(true, false, null);
                    } catch (Exception exception) {
                        callback.onResult(false, false, exception);
                    }
                } else {
                    callback.onResult(false, false, AppContextUtil.getApplication().getString(BaseStringIds.noPermissionTip));
                }
                if (scanHandlers.isEmpty()) scanner = null;
            });
        }
    }

    /**
     * A null filter list means no filtering, so every advertisement seen reaches the handlers.
     */
    private List getScanFilters() {
        return null;
    }

    private ScanSettings buildScanSettings() {
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        // A report delay of 0 delivers each result at once through onScanResult rather than in
        // batches.
        scanSettingsBuilder.setReportDelay(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From API 23 the scan matches on weak signals too, with a single advertisement being
            // enough, and it reports every match rather than only the first or lost ones.
            scanSettingsBuilder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);
            scanSettingsBuilder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
            scanSettingsBuilder.setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, non-legacy scanning also reports extended advertisements, limited to
            // the 1M PHY.
            scanSettingsBuilder.setLegacy(false);
            scanSettingsBuilder.setPhy(BluetoothDevice.PHY_LE_1M);
        }
        return scanSettingsBuilder.build();
    }

    /**
     * Shared by all scans. It is set when a scan starts and cleared by stopScan once the map is
     * empty.
     */
    private BluetoothLeScanner scanner;

    private static final class ScanHandler extends ScanCallback {
        private ResultListener listener;
        /**
         * Starts true and is set false only by release, so a released handler never delivers
         * again.
         */
        private boolean active = true;

        private ScanHandler(ResultListener resultListener) {
            this.listener = resultListener;
        }

        /**
         * Results that arrive after stopScan, a denial or a replacement are dropped, even while
         * the platform scan itself is still running.
         */
        private void release() {
            active = false;
            listener = null;
        }

        @Override
        public void onBatchScanResults(List results) {
            super.onBatchScanResults(results);
            // active is checked for each item, so a release in the middle of a batch stops
            // delivery of the rest.
            int size = results.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    if (!active) {
                        break;
                    }
                    if (listener != null) {
                        listener.setResult(results.get(i));
                    }
                }
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan failure is only logged; the listener and booleanCallback are not told.
            super.onScanFailed(errorCode);
            AppContextUtil.log(ScanHandler.class.getName(), "scanFailed:" + errorCode);
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            if (!active) {
                return;
            }
            if (listener != null) {
                listener.setResult(result);
            }
        }
    }

    // Sensor state
    private SensorManager sensorManager;
    /**
     * Gates onSensorChanged, so events that arrive after stopSensors are ignored.
     */
    private boolean sensorActive;
    /**
     * Readings are appended only when these lists are non-null. Both startSensors and stopSensors
     * reset them to null, so values are kept only if a caller assigns lists after starting.
     */
    public ArrayList magValues;
    public ArrayList linearAccelValues;
    public ArrayList accelValues;

    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events are dropped unless sensors are currently active.
            if (!sensorActive) return;
            int type = event.sensor.getType();
            // Each accelerometer or magnetic reading is paired with the latest reading of the other
            // to produce an orientation.
            if (type == Sensor.TYPE_LINEAR_ACCELERATION) {
                // The values array is copied because the framework may reuse event objects, which
                // would otherwise change stored readings.
                if (linearAccelValues != null) linearAccelValues.add(event.values.clone());
                BluetoothBridge.instance.notifyLinear(event.values);
            } else if (type == Sensor.TYPE_ACCELEROMETER) {
                if (accelValues != null) accelValues.add(event.values.clone());
                if (magValues != null && magValues.size() > 0) {
                    // Uses the newest magnetic reading. No orientation is produced until both the
                    // accelerometer and magnetic lists hold at least one reading.
                    float[] mag = (float[]) magValues.get(magValues.size() - 1);
                    float[] orientation = BluetoothBridge.instance.computeRotation(event.values, mag);
                    BluetoothBridge.instance.notifyOrientation(orientation);
                }
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                if (magValues != null) magValues.add(event.values.clone());
                if (accelValues != null && accelValues.size() > 0) {
                    float[] accel = (float[]) accelValues.get(accelValues.size() - 1);
                    float[] orientation = BluetoothBridge.instance.computeRotation(accel, event.values);
                    BluetoothBridge.instance.notifyOrientation(orientation);
                }
            }
        }
    };

    /**
     * A second call while active returns early, which keeps the listener from being registered
     * twice.
     */
    public void startSensors() {
        if (sensorActive) return;
        sensorActive = true;
        magValues = null;
        linearAccelValues = null;
        accelValues = null;
        try {
            Context ctx = AppContextUtil.getApplication();
            sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
            Sensor magSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            // All three sensors report to the same listener at the UI rate, and onSensorChanged
            // separates them by type.
            sensorManager.registerListener(sensorListener, magSensor, SensorManager.SENSOR_DELAY_UI);
            Sensor linearSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            sensorManager.registerListener(sensorListener, linearSensor, SensorManager.SENSOR_DELAY_UI);
            Sensor accelSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            sensorManager.registerListener(sensorListener, accelSensor, SensorManager.SENSOR_DELAY_UI);
        } catch (Exception e) {
            // If registration throws, the feed is marked inactive and the exception is logged.
            sensorActive = false;
            AppContextUtil.log(BleHelper.class.getName(), e);
        }
    }

    public void stopSensors() {
        // The flag is cleared before unregistering, so any event still being delivered is ignored.
        sensorActive = false;
        magValues = null;
        linearAccelValues = null;
        accelValues = null;
        if (sensorManager != null) {
            // Unregistering the listener object removes it from all three sensors at once.
            sensorManager.unregisterListener(sensorListener);
            sensorManager = null;
        }
    }
}
