/*
 * Dispatches method calls by name to a shared Bluetooth bridge and answers each through its
 * ResultCallback. Each request that needs arguments first checks for non-empty string fields. Null
 * data, or a missing or empty field, sends the common error reply instead of calling the bridge.
 * Scan listeners are kept by serial, so a later notifyScanListener call can push data to the
 * callback that addScanListener registered. Every handled method returns true, and an unknown name
 * returns false.
 */
package app.bluetooth;

import android.text.TextUtils;

import app.light.base.BaseMethodHandler;

import callback.ResultCallback;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppPushManager;
import com.zk.app.api.WebEngineManager;

import java.util.HashMap;

public final class LightMethodHandler extends BaseMethodHandler {

    /**
     * Maps a serial string to the ResultCallback passed with addScanListener; adding the same
     * serial twice keeps only the newer callback.
     */
    public final HashMap scanListeners;
    /**
     * Every Bluetooth call goes through this bridge, which is taken from BluetoothBridge's static
     * instance.
     */
    public final BluetoothBridge lightSdk;

    public LightMethodHandler() {
        super();

        scanListeners = new HashMap();
        // Must come before the next line, which reads the static instance that lightSdk then keeps
        // for the handler's lifetime.
        BluetoothBridge.create();
        lightSdk = BluetoothBridge.instance;
    }

    @Override
    public boolean handle(String service, String method, JSONObject data, ResultCallback resultCallback) {
        // Every case below ends in return true, even when it only sends an error, so the caller
        // treats the method as consumed; only names with no case fall through to false.
        switch (method) {
            case "startScan": {
                // startScan and stopScan take no arguments; the callback goes straight to the
                // bridge and this handler sends no reply of its own.
                lightSdk.start(resultCallback);
                return true;
            }
            case "stopScan": {
                lightSdk.stop(false, resultCallback);
                return true;
            }
            case "openLight": {
                boolean success = false;
                if (data != null) {
                    String lightId = data.getString("lightId");
                    String serviceId = data.getString("serviceId");
                    String characterId = data.getString("characterId");
                    String value = data.getString("value");
                    // TextUtils.isEmpty is true for null and for an empty string, so an absent key
                    // fails the same way as an empty one. For example, data with lightId,
                    // serviceId and characterId but no value skips the write and ends in
                    // replyError.
                    if (!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId)
                            && !TextUtils.isEmpty(characterId) && !TextUtils.isEmpty(value)) {
                        success = true;
                        lightSdk.writeLightValue(lightId, serviceId, characterId, value, resultCallback);
                    }
                }
                // success stays false when data is null or any field is empty, and that is the
                // only way this reply is sent.
                if (!success) {
                    replyError(resultCallback);
                }
                return true;
            }
            case "lockCommand": {
                boolean success = false;
                if (data != null) {
                    String lightId = data.getString("lightId");
                    String serviceId = data.getString("serviceId");
                    String characterId = data.getString("characterId");
                    String value = data.getString("value");
                    if (!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId)
                            && !TextUtils.isEmpty(characterId) && !TextUtils.isEmpty(value)) {
                        success = true;
                        lightSdk.writeLockValue(lightId, serviceId, characterId, value, resultCallback);
                    }
                }
                if (!success) {
                    replyError(resultCallback);
                }
                return true;
            }
            case "readLight": {
                boolean success = false;
                if (data != null) {
                    String lightId = data.getString("lightId");
                    String serviceId = data.getString("serviceId");
                    String characterId = data.getString("characterId");
                    if (!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId)
                            && !TextUtils.isEmpty(characterId)) {
                        success = true;
                        // readLight needs no value field and hands null as the value to
                        // writeLightValue.
                        lightSdk.writeLightValue(lightId, serviceId, characterId, null, resultCallback);
                    }
                }
                if (!success) {
                    replyError(resultCallback);
                }
                return true;
            }
            case "notifyValue": {
                boolean success = false;
                if (data != null) {
                    String lightId = data.getString("lightId");
                    String serviceId = data.getString("serviceId");
                    String characterId = data.getString("characterId");
                    if (!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId)
                            && !TextUtils.isEmpty(characterId)) {
                        success = true;
                        lightSdk.readLockCharacteristic(lightId, serviceId, characterId, resultCallback);
                    }
                }
                if (!success) {
                    replyError(resultCallback);
                }
                return true;
            }
            case "broadcastLight": {
                boolean success = false;
                if (data != null) {
                    String serviceId = data.getString("serviceId");
                    String userId = data.getString("userId");
                    if (!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(userId)) {
                        success = true;
                        lightSdk.bindUser(serviceId, userId, resultCallback);
                    }
                }
                if (!success) {
                    replyError(resultCallback);
                }
                return true;
            }
            case "postMetaResult": {
                if (data != null) {
                    // The whole data object goes to the bridge unchecked; only null data is
                    // rejected.
                    lightSdk.handleReply(data, resultCallback);
                } else {
                    replyError(resultCallback);
                }
                return true;
            }
            case "addScanListener": {
                boolean success = false;
                if (data != null) {
                    String serial = data.getString("serial");
                    if (!TextUtils.isEmpty(serial)) {
                        success = true;
                        // naviId picks the session kind. When it is present, a location session is
                        // added with naviType, which getIntValue turns into 0 if the key is
                        // absent; otherwise a plain scan session is added.
                        String naviId = data.getString("naviId");
                        if (!TextUtils.isEmpty(naviId)) {
                            int naviType = data.getIntValue("naviType");
                            lightSdk.addLocationSession(serial, naviId, naviType, resultCallback);
                        } else {
                            lightSdk.addScanSession(serial, resultCallback);
                        }
                        // Stored under the serial in both branches, so notifyScanListener can
                        // later reach this callback and removeScanListener can drop it.
                        scanListeners.put(serial, resultCallback);
                    }
                }
                if (!success) {
                    replyError(resultCallback);
                }
                return true;
            }
            case "removeScanListener": {
                boolean success = false;
                if (data != null) {
                    String serial = data.getString("serial");
                    if (!TextUtils.isEmpty(serial)) {
                        success = true;
                        // Both session kinds are removed, whichever one was added; the reply then
                        // carries true only if a listener was stored under this serial, and false
                        // otherwise.
                        lightSdk.removeLocationSession(serial);
                        lightSdk.removeScanSession(serial);
                        if (scanListeners.remove(serial) != null) {
                            resultCallback.onResult(true, false, true);
                        } else {
                            resultCallback.onResult(true, false, false);
                        }
                    }
                }
                if (!success) {
                    replyError(resultCallback);
                }
                return true;
            }
            case "notifyScanListener": {
                boolean success = false;
                if (data != null) {
                    String serial = data.getString("serial");
                    if (!TextUtils.isEmpty(serial)) {
                        success = true;
                        ResultCallback listener = (ResultCallback) scanListeners.get(serial);
                        if (listener != null) {
                            // The data string, possibly null, is saved in the engine config under
                            // cache_sLocation before it goes to the stored listener with the
                            // second flag true, while the caller gets its own true reply.
                            String state = data.getString("data");
                            WebEngineManager.getInstance().putConfig("cache_sLocation", state);
                            listener.onResult(true, true, state);
                            resultCallback.onResult(true, false, true);
                        } else {
                            // A serial with no listener is not an error: the caller gets a normal
                            // reply whose payload is false.
                            resultCallback.onResult(true, false, false);
                        }
                    }
                }
                if (!success) {
                    replyError(resultCallback);
                }
                return true;
            }
            case "appPushReceive": {
                // Replies with AppPushManager's current pushData field and needs no arguments.
                resultCallback.onResult(true, false, AppPushManager.getInstance().pushData);
                return true;
            }
            case "releaseLight": {
                // The bridge is reset before replying, and the reply carries a null payload;
                // stored scanListeners are not cleared here.
                lightSdk.reset();
                resultCallback.onResult(true, false, null);
                return true;
            }
        }
        return false;
    }
}
