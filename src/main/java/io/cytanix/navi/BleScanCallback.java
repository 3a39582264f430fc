/*
 * Forwards each BLE scan result, single or batched, to a ResultListener while active is true; scan
 * failures are only logged. Clearing active stops delivery, even partway through a batch, without
 * the scan being stopped here.
 */
package io.cytanix.navi;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import callback.ResultListener;

import com.zk.app.api.AppContextUtil;

import java.util.List;

public final class BleScanCallback extends ScanCallback {

	public ResultListener callback;
	/**
	 * Checked before every result, so setting it false stops delivery at once.
	 */
	public boolean active = true;
	
	public BleScanCallback(ResultListener callback) {
		this.callback = callback;
	}
	
	@Override
	public void onScanResult(int callbackType, ScanResult result) {
		super.onScanResult(callbackType, result);
		if (!active) {
			return;
		}
		if (null != callback) {
			callback.setResult(result); // 扫描到一个设备
		}
	}

	@Override
	public void onBatchScanResults(List<ScanResult> results) {
		super.onBatchScanResults(results);
		int size = results.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				// Rechecked per item so a listener clearing active mid-batch halts the rest.
				if (!active) {
					return;
				}
				if (null != callback) {
					callback.setResult(results.get(i)); // 扫描到一个设备
				}
			}
		}
	}
	
	@Override
	public void onScanFailed(int errorCode) {
		super.onScanFailed(errorCode);
		// The listener is not told about the failure.
		AppContextUtil.log(BleScanCallback.class.getName(), "scanFailed:" + errorCode);
	}


	
	
}
