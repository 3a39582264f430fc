/*
 * Forwards BLE advertising start outcomes to a ResultCallback: success sends (true, false, null)
 * and failure sends false with a message that ends in the platform error code. The base handlers
 * run first.
 */
package io.cytanix.navi;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import callback.ResultCallback;

public final class AdvertiseResultCallback extends AdvertiseCallback {

    public final ResultCallback callback;

    public AdvertiseResultCallback(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onStartFailure(int errorCode) {
        super.onStartFailure(errorCode);
        this.callback.onResult(false, false, "广播失败：" + errorCode);
    }

    @Override
    public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
        super.onStartSuccess(settingsInEffect);
        this.callback.onResult(true, false, null);
    }
}
