/*
 * Reports a GATT outcome to BluetoothHelper. The gatt is kept only weakly in gattRef, and the
 * pending connectCallback gets the result once and is then cleared, so a later result for the same
 * connect is not delivered.
 */
package io.cytanix.navi;

import android.bluetooth.BluetoothGatt;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public final class GattConnectCallback {

    public final BluetoothHelper owner;
    public final int mode;

    public GattConnectCallback(BluetoothHelper owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    public final void onGattResult(BluetoothGatt gatt, boolean success, Serializable result) {
        owner.gattRef = new WeakReference<>(gatt);
        if (owner.connectCallback != null) {
            owner.connectCallback.onResult(success, false, result);
            owner.connectCallback = null;
        }
        // mode 为 0 或失败时断开连接
        if (this.mode == 0 || !success) {
            owner.disconnectGatt();
        }
    }
}
