/*
 * Routes numbered actions from the web layer to BleScanManager and BluetoothHelper, returning
 * false only for action codes it does not handle. Actions 40 to 42 form a per-serial subscription:
 * 40 stores the caller's callback, plus a location scanner or scan reporter, under the serial; 42
 * pushes location data to that stored callback; 41 removes and ends both. The other codes forward
 * scanning, lock commands and connections, GATT disconnect and advertising, passing on the
 * caller's callback to answer. Requests with missing data get replyError.
 */
package io.cytanix.navi;

import android.text.TextUtils;

import app.light.base.BaseEventHandler;

import callback.ResultCallback;

import com.alibaba.fastjson.JSONObject;

import com.zk.app.api.WebEngineManager;

import java.util.HashMap;

public final class NaviCommandHandler extends BaseEventHandler {

    /**
     * Serial to the callback stored by action 40. A repeated serial replaces the earlier entry,
     * and a null callback is stored as null, which 41 and 42 then treat as not registered.
     */
    public final HashMap serialCallbacks = new HashMap<>();

    @Override
    public final boolean handle(String target, int action, JSONObject data, ResultCallback callback) {
        switch (action) {
            // A registration is not answered now; its callback is kept for later pushes. With a
            // naviId it becomes a LocationScanner, without one a ScanReporter, and with a null
            // callback neither is created but the serial is still recorded.
            case 40: {
                if (data != null) {
                    String serial = data.getString("serial");
                    if (!TextUtils.isEmpty(serial)) {
                        String naviId = data.getString("naviId");
                        if (!TextUtils.isEmpty(naviId)) {
                            int naviType = data.getIntValue("naviType");
                            if (callback != null) {
                                BleScanManager.instance.locationScanners.put(serial, new LocationScanner(serial, naviId, naviType, callback));
                            }
                        } else if (callback != null) {
                            BleScanManager.instance.scanners.put(serial, new ScanReporter(serial, callback));
                        }
                        serialCallbacks.put(serial, callback);
                        return true;
                    }
                }
            } break;
            case 41: {
                if (data != null) {
                    String serial = data.getString("serial");
                    if (!TextUtils.isEmpty(serial)) {
                        // Each removed listener gets a final failed result and has its callback
                        // cleared, so refresh passes skip it.
                        LocationScanner scanner = BleScanManager.instance.locationScanners.remove(serial);
                        if (scanner != null) {
                            ResultCallback scanCallback = scanner.callback;
                            if (scanCallback != null) {
                                scanCallback.onResult(false, false, null);
                                scanner.callback = null;
                            }
                            // The web layer is told of the removal only for location scanners.
                            JSONObject message = new JSONObject();
                            message.put("from", "locationScanUnRegister");
                            message.put("serial", scanner.serial);
                            WebEngineManager.getInstance().notifyLoginSuccess(message);
                        }
                        ScanReporter reporter = BleScanManager.instance.scanners.remove(serial);
                        if (reporter != null) {
                            ResultCallback reportCallback = reporter.callback;
                            if (reportCallback != null) {
                                reportCallback.onResult(false, false, null);
                                reporter.callback = null;
                            }
                        }

                        // The reply tells whether the serial had a stored callback: a serial never
                        // registered, or registered with a null callback, answers false.
                        Object last = serialCallbacks.remove(serial);
                        callback.onResult(true, false, last != null);
                        return true;
                    }
                }
            } break;
            case 42: {
                if (data != null) {
                    String serial = data.getString("serial");
                    if (!TextUtils.isEmpty(serial)) {
                        Object callbackObject = serialCallbacks.get(serial);
                        if (callbackObject instanceof ResultCallback) {
                            ResultCallback active = (ResultCallback) callbackObject;
                            String sLocation = data.getString("data");
                            // The location string is cached under cache_sLocation before it goes
                            // to the stored callback; the caller then hears TRUE, or FALSE when
                            // nothing is registered.
                            WebEngineManager.getInstance().putConfig("cache_sLocation", sLocation);
                            active.onResult(true, true, sLocation);
                            callback.onResult(true, false, Boolean.TRUE);
                        } else {
                            callback.onResult(true, false, Boolean.FALSE);
                        }
                        return true;
                    }
                }
            } break;
            // 43 and 44 start and stop the shared BLE scan; 44 passes false where
            // LocationRefreshTask's restart passes true.
            case 43: {
                BleScanManager.instance.startScanBle(callback);
                return true;
            }
            case 44: {
                BleScanManager.instance.stopScan(false, callback);
                return true;
            }
            // Success is reported right after disconnectGatt returns; from S on, the close itself
            // may still be waiting for permission.
            case 46: {
                BluetoothHelper.getInstance().disconnectGatt();
                callback.onResult(true, false, null);
                return true;
            }
            // 45 needs all four fields and sends the hex value; 49 below sends the same command
            // with a null value.
            case 45: {
                if (data != null) {
                    String lightId = data.getString("lightId");
                    String serviceId = data.getString("serviceId");
                    String characterId = data.getString("characterId");
                    String hexString = data.getString("value");

                    if (!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId)
                            && !TextUtils.isEmpty(characterId) && !TextUtils.isEmpty(hexString)) {
                        BleScanManager.instance.sendLockCommand(lightId, serviceId, characterId, hexString, callback);
                        return true;
                    }
                }
            } break;
            // Advertising needs a service UUID and a non-empty userId; a non-numeric userId is
            // still accepted and advertised as 0.
            case 47: {
                if (data != null) {
                    String serviceUuid = data.getString("serviceId");
                    String userId = data.getString("userId");
                    if (!TextUtils.isEmpty(serviceUuid) && !TextUtils.isEmpty(userId)) {
                        BluetoothHelper.getInstance().startAdvertise(serviceUuid, userId, callback);
                        return true;
                    }
                }
            } break;
            // 48 forwards the whole payload, and itself answers replyError when data is null.
            case 48: {
                if (data != null) {
                    BleScanManager.instance.dispatchRequest(data, callback);
                } else {
                    replyError(callback);
                }
                return true;
            }
            // 49, 401 and 402 answer replyError on bad input themselves and return true, so they
            // never reach the shared error reply at the end.
            case 49: {
                if (data != null) {
                    String lightId = data.getString("lightId");
                    String serviceId = data.getString("serviceId");
                    String characterId = data.getString("characterId");
                    if (!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId)
                            && !TextUtils.isEmpty(characterId)) {
                        BleScanManager.instance.sendLockCommand(lightId, serviceId, characterId, null, callback);
                        return true;
                    }
                }
                replyError(callback);
            } return true;
            case 401: {
                if (data != null) {
                    String lightId = data.getString("lightId");
                    String serviceId = data.getString("serviceId");
                    String characterId = data.getString("characterId");
                    if (!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId)
                            && !TextUtils.isEmpty(characterId)) {
                        BleScanManager.instance.connectLock(lightId, serviceId, characterId, callback);
                        return true;
                    }
                }
                replyError(callback);
            } return true;
            case 402: {
                if (data != null) {
                    String lightId = data.getString("lightId");
                    String serviceId = data.getString("serviceId");
                    String characterId = data.getString("characterId");
                    String value = data.getString("value");
                    if (!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId)
                            && !TextUtils.isEmpty(characterId) && !TextUtils.isEmpty(value)) {
                        BleScanManager.instance.connectLockWithParam(lightId, serviceId, characterId, value, callback);
                        return true;
                    }
                }
                replyError(callback);
            } return true;
            // Unknown actions are left unanswered and reported as not handled.
            default: return false;
        }
        // Reached only by a break from 40, 41, 42, 45 or 47 when data is null or a required field
        // is empty.
        replyError(callback);
        return true;
    }
}
