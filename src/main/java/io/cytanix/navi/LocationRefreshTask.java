/*
 * Runs periodically while BleScanManager is scanning. If 90 seconds pass without a newer
 * lastScanTime, it restarts the scan. Otherwise it sends each registered location scanner a
 * refresh with the averaged linear acceleration and an orientation matrix, and sends each scan
 * reporter a refresh through its own callback. Averaging consumes BluetoothHelper's sample lists,
 * replacing them with empty ones.
 */
package io.cytanix.navi;

import com.alibaba.fastjson.JSONObject;

import com.zk.app.api.AppContextUtil;
import com.zk.app.api.WebEngineManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimerTask;

public final class LocationRefreshTask extends TimerTask {

    public final BleScanManager naviManager;

    public LocationRefreshTask(BleScanManager manager) {
        super();
        naviManager = manager;
    }

    @Override
    public final void run() {
        // Each run does nothing until the manager reports a scan running.
        if (!naviManager.scanning) {
            return;
        }
        long now = new Date().getTime();
        // Example: lastScanTime 10000 and now 100000 give exactly 90000 ms, so the scan is
        // restarted instead of refreshed.
        if (now - naviManager.lastScanTime >= 90000) {
            // The restart is chained: the new scan starts only when stopScan confirms, and a
            // failure at either step is only logged.
            naviManager.stopScan(true, (confirm, ignore, error) -> {
                if (confirm) {
                    naviManager.startScanBle((done, ignored, e) -> {
                        if (!done) {
                            AppContextUtil.log(LocationRefreshTask.class.getName(), e);
                        }
                    });
                } else {
                    AppContextUtil.log(LocationRefreshTask.class.getName(), error);
                }
            });
        } else {
            // Averaging and swapping the lists happen only when a location scanner exists;
            // otherwise samples keep building up.
            if (naviManager.locationScanners.size() > 0) {
                // Averages are taken before the lists are replaced, so samples arriving afterwards
                // count toward the next run.
                float[] linear = BleScanManager.averageVectors(naviManager, BluetoothHelper.getInstance().linearAccelSamples);
                float[] gravity = BleScanManager.averageVectors(naviManager, BluetoothHelper.getInstance().accelSamples);
                float[] magnet = BleScanManager.averageVectors(naviManager, BluetoothHelper.getInstance().magnetSamples);
                BluetoothHelper.getInstance().linearAccelSamples = new ArrayList();
                BluetoothHelper.getInstance().accelSamples = new ArrayList();
                BluetoothHelper.getInstance().magnetSamples = new ArrayList();
                // The accelerometer average serves as gravity for the rotation matrix.
                float[] orientation = BleScanManager.computeRotationMatrix(gravity, magnet);
                for (LocationScanner scanner : naviManager.locationScanners.values()) {
                    // refreshing marks a scanner as busy while its message is sent, so a reentrant
                    // pass skips it.
                    if (scanner.callback != null && !scanner.refreshing) {
                        scanner.refreshing = true;
                        JSONObject message = new JSONObject();
                        message.put("from", "locationScanRefresh");
                        message.put("serial", scanner.serial);
                        message.put("linear", linear);
                        message.put("orientation", orientation);
                        // Location refreshes go to the web layer through notifyLoginSuccess, not
                        // to the scanner's own callback.
                        WebEngineManager.getInstance().notifyLoginSuccess(message);
                        scanner.refreshing = false;
                    }
                }
            }
            if (naviManager.scanners.size() > 0) {
                for (ScanReporter reporter : naviManager.scanners.values()) {
                    if (reporter.callback != null && !reporter.refreshing) {
                        reporter.refreshing = true;
                        // Each reporter is called inside its own try, so one throwing callback
                        // does not stop the rest, and its refreshing flag is still reset.
                        try {
                            JSONObject message = new JSONObject();
                            message.put("from", "lightScanRefresh");
                            message.put("serial", reporter.serial);
                            reporter.callback.onResult(true, true, message.toJSONString());
                        } catch (Throwable e) {
                            AppContextUtil.log(ScanReporter.class.getName(), e);
                        }
                        reporter.refreshing = false;
                    }
                }
            }
        }
    }
}
