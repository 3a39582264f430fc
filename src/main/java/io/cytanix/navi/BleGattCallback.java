/*
 * Runs one BLE GATT exchange per instance: a connection leads to service discovery, discovery
 * starts one operation on the named characteristic, and the first matching completion event
 * reports to callback. What that operation is depends on mode and hexValue: turning notifications
 * on, a read, or a write of hex-encoded bytes. Every handler checks callback before reporting, and
 * each report clears it, so the listener hears at most one result from this instance. The
 * connected BluetoothGatt is kept in gatt between connection and disconnection.
 */
package io.cytanix.navi;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import com.zk.app.api.AppContextUtil;

import java.util.List;
import java.util.UUID;

public final class BleGattCallback extends BluetoothGattCallback {

	/**
	 * Standard Client Characteristic Configuration descriptor UUID; writing it turns notifications
	 * or indications on at the peripheral.
	 */
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * 1 turns notifications on; 0 writes and is answered when the write completes; any other value
	 * writes and takes the next notification as the reply.
	 */
	public int mode;
	/**
	 * Outside mode 1, null means read; otherwise two hex digits per byte.
	 */
	public String hexValue;
	public String serviceUuid;
	public String characteristicUuid;
	/**
	 * Set to null after each report, which makes later events no-ops.
	 */
	public GattConnectCallback callback;
	/**
	 * Assigned on STATE_CONNECTED and cleared on STATE_DISCONNECTED.
	 */
	public BluetoothGatt gatt;
	
	public BleGattCallback(int mode, String serviceUuid, String characteristicUuid, String hexValue, GattConnectCallback callback) {
		this.mode = mode;
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
		this.hexValue = hexValue;
		this.callback = callback;
	}
	
	@TargetApi(Build.VERSION_CODES.TIRAMISU)
	@SuppressWarnings("deprecation")
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		super.onServicesDiscovered(gatt, status);
		// A result was already delivered, so discovery starts nothing.
		if (null == callback) {
			return;
		}
		if (status == BluetoothGatt.GATT_SUCCESS) { // 服务发现
			BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
			if (service != null) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
				// A missing characteristic is reported below in every mode.
				if (mode == 1 && null != characteristic) { // 启用通知
					// If the local enable fails, the descriptor is not written and the failure is
					// reported at once.
					if (!gatt.setCharacteristicNotification(characteristic, /*enable*/true)) {
						callback.onGattResult(gatt, false, "找不到设备");
						callback = null;
						return;
					}
					List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
					// Returns without a report; callback stays set, so a later disconnection is
					// what reports.
					if (null == descriptors || descriptors.size() <= 0) {
						return;
					}
					// Each configuration descriptor write completes in onDescriptorWrite, which
					// carries the mode 1 result.
					for (int i = 0; i < descriptors.size(); i++) {
						BluetoothGattDescriptor descriptor = descriptors.get(i);
						// Only the client configuration descriptor turns notification on.
						if (!CLIENT_CONFIG.equals(descriptor.getUuid())) continue;
						if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) { // 通知
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
						} else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) { // 指示
							descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
						}
						// On API 33 and above the value is passed in the call; the older overload
						// writes the value set above.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
							gatt.writeDescriptor(descriptor, descriptor.getValue());
						} else {
							gatt.writeDescriptor(descriptor);
						}
					}
					return;
				}
				if (null != characteristic) {
					if (null == hexValue) { // 读
						// Only a refused request is reported here; the data arrives in
						// onCharacteristicRead.
						if (!gatt.readCharacteristic(characteristic)) {
							callback.onGattResult(gatt, false, AppContextUtil.getApplication().getString(StringResIds.requestFailedTip));
							callback = null;
						}
						return;
					}
					// Default write type asks the peripheral for a response, so
					// onCharacteristicWrite receives a real status.
					characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
					// Odd lengths drop the last digit: "0aff" gives {10, -1}, "abc" gives one byte
					// 0xab.
					int byteLength = hexValue.length() / 2;
					byte[] dataBytes = new byte[byteLength];
					for (int i = 0; i < dataBytes.length; i++) {
						try {
							dataBytes[i] = Short.decode("0x" + hexValue.substring(i * 2, i * 2 + 2)).byteValue();
						} catch (Exception e) {
							// A pair that is not hex, such as "zz", becomes 0 instead of aborting
							// the write.
							dataBytes[i] = 0;
						}
					}
					characteristic.setValue(dataBytes);
					if (gatt.writeCharacteristic(characteristic)) { // 写
						// callback stays set: onCharacteristicWrite answers mode 0 once the write
						// completes, and in other modes the next onCharacteristicChanged delivers
						// the reply.
						return;
					}
					// The write was refused locally; the callback is cleared below.
					callback.onGattResult(gatt, false, AppContextUtil.getApplication().getString(StringResIds.requestFailedTip));
				} else {
					callback.onGattResult(gatt, false, AppContextUtil.getApplication().getString(StringResIds.serviceMissingTip));
				}
			} else {
				callback.onGattResult(gatt, false, AppContextUtil.getApplication().getString(StringResIds.serviceMissingTip));
			}
		} else {
			callback.onGattResult(gatt, false, AppContextUtil.getApplication().getString(StringResIds.discoverFailedTip));
		}
		// Each path reaching here has reported, so the listener is released.
		callback = null;
	}
	
	@SuppressWarnings("serial")
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		super.onConnectionStateChange(gatt, status, newState);
		if (null == callback) {
			return;
		}
		// Connecting reports nothing; the result comes from the discovery chain.
		if (newState == BluetoothGatt.STATE_CONNECTED) { // 连接成功
			this.gatt = gatt;
			gatt.discoverServices(); 
		} else if (newState == BluetoothGatt.STATE_DISCONNECTED) { // 连接失败
			// A disconnect at any stage before a result ends the exchange as a failure.
			callback.onGattResult(gatt, false, AppContextUtil.getApplication().getString(StringResIds.disconnectedTip));
			callback = null;
			this.gatt = null;
		}
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		super.onCharacteristicChanged(gatt, characteristic);
		if (null == callback) {
			return;
		}
		// The first notification after the request is the reply; later ones are ignored.
		callback.onGattResult(gatt, true, characteristic.getValue()); // 收通知数据
		callback = null;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
		super.onCharacteristicChanged(gatt, characteristic, value);
		if (null == callback) {
			return;
		}
		callback.onGattResult(gatt, true, characteristic.getValue()); // 收通知数据
		callback = null;
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicWrite(gatt, characteristic, status);
		// Mode 0 is answered with the bytes written; a failed write in any mode as a failure.
		boolean written = status == BluetoothGatt.GATT_SUCCESS;
		// In other modes a successful write stays silent, leaving callback for the descriptor
		// write or the notification.
		if ((mode == 0 || !written) && null != callback) {
			callback.onGattResult(gatt, written, written ? characteristic.getValue() : AppContextUtil.getApplication().getString(StringResIds.requestFailedTip)); // 写完成
			callback = null;
		}
	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		super.onCharacteristicRead(gatt, characteristic, status);
		if (null == callback) {
			return;
		}
		byte[] value = characteristic.getValue();
		boolean read = status == BluetoothGatt.GATT_SUCCESS;
		// A failed status reports the request-failed text instead of the bytes.
		callback.onGattResult(gatt, read, read ? value : AppContextUtil.getApplication().getString(StringResIds.requestFailedTip)); // 读完成
		callback = null;
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		super.onDescriptorWrite(gatt, descriptor, status);
		boolean written = status == BluetoothGatt.GATT_SUCCESS;
		// Only mode 1 writes a descriptor; success carries a null payload.
		if (mode == 1 && null != this.callback) {
			this.callback.onGattResult(gatt, written, written ? null : AppContextUtil.getApplication().getString(StringResIds.requestFailedTip)); // 启用通知成功
			this.callback = null;
		} 
	}
	

}
