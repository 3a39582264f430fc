/*
 * Receives motion sensor events for BluetoothHelper while its sensorsStarted flag is set. Linear
 * acceleration is stored and sent as-is under "r-d" to each location scanner that has a callback.
 * Accelerometer and magnetic readings are each stored and paired with the newest sample of the
 * other kind to build a rotation matrix. BleScanManager.notifyRotation sends that matrix under
 * "r-e", so nothing goes out until a sample of the other kind is stored. BleScanManager.instance
 * must be set before events arrive.
 */
package io.cytanix.navi;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.alibaba.fastjson.JSONObject;

public final class SensorDataListener implements SensorEventListener {

    public final BluetoothHelper owner;

    public SensorDataListener(BluetoothHelper owner) {
        this.owner = owner;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (!this.owner.sensorsStarted) {
            return;
        }
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_LINEAR_ACCELERATION) {
            if (this.owner.linearAccelSamples != null) {
                // Values are cloned because the framework may reuse the event's array for later
                // events.
                this.owner.linearAccelSamples.add(event.values.clone());
            }
            BleScanManager manager = BleScanManager.instance;
            float[] values = event.values;
            if (manager.locationScanners.size() > 0) {
                for (LocationScanner locationScanner : manager.locationScanners.values()) {
                    if (locationScanner.callback != null) {
                        JSONObject result = new JSONObject();
                        result.put("from", "scan");
                        result.put("serial", locationScanner.serial);
                        result.put("naviId", locationScanner.naviId);
                        result.put("r-d", values);
                        locationScanner.callback.onResult(true, true, result.toJSONString());
                    }
                }
            }
        } else if (type == Sensor.TYPE_ACCELEROMETER) {
            // Accelerometer readings are kept in accelSamples and serve as the gravity input to the
            // rotation matrix.
            if (this.owner.accelSamples != null) {
                this.owner.accelSamples.add(event.values.clone());
            }
            // Pairs this reading with the latest magnetic sample; a null matrix from
            // computeRotationMatrix is still passed on.
            if (this.owner.magnetSamples != null && this.owner.magnetSamples.size() > 0) {
                float[] magnetValues = (float[]) this.owner.magnetSamples.get(this.owner.magnetSamples.size() - 1);
                float[] rotationMatrix = BleScanManager.computeRotationMatrix(event.values, magnetValues);
                BleScanManager.instance.notifyRotation(rotationMatrix);
            }
        } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
            if (this.owner.magnetSamples != null) {
                this.owner.magnetSamples.add(event.values.clone());
            }
            // The same pairing from the magnetic side, with the latest accelerometer sample as
            // gravity.
            if (this.owner.accelSamples != null && this.owner.accelSamples.size() > 0) {
                float[] accelValues = (float[]) this.owner.accelSamples.get(this.owner.accelSamples.size() - 1);
                float[] rotationMatrix = BleScanManager.computeRotationMatrix(accelValues, event.values);
                BleScanManager.instance.notifyRotation(rotationMatrix);
            }
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
