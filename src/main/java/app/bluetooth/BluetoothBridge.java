/*
 * Bridges Bluetooth LE scanning and device reads and writes to a web engine. BridgeHandler turns
 * numbered events into calls on the shared instance, which starts or stops the scan, registers
 * lock and location sessions, and passes connection work to BleHelper. While running, onScanResult
 * sorts each advertisement by device name, reads its record as a hex string, reports the parsed
 * fields to the matching sessions and caches the device for later connections. A 300 ms timer
 * restarts the scan after 90 s without a beacon and pushes averaged motion-sensor data and refresh
 * pings to the sessions. The running flag, the session maps and the device map are shared between
 * the timer thread and callers, and create() must run before any event reaches the handler.
 */
package app.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.SensorManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.WebEngineManager;

import app.light.base.BaseEventHandler;

import callback.ResultCallback;
import callback.ResultListener;

import io.cytanix.navi.StringResIds;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public final class BluetoothBridge {
	/**
	 * Set only by create(); BridgeHandler reaches the bridge through this field, so create() has
	 * to run before the first event arrives.
	 */
	public static BluetoothBridge instance;

	/**
	 * True from the start of start() until a stop or a failed scan start; the timer tick,
	 * onScanResult and stop all test it.
	 */
	public boolean running;
	public Timer timer;
	/**
	 * Epoch milliseconds of the last parsed beacon in onScanResult; the timer compares it with a
	 * 90 000 ms window.
	 */
	public long lastSeenTime;
	
	// Concurrent: the timer thread iterates the sessions while the main thread adds and removes them.
	public final ConcurrentHashMap<String, LocationScanSession> locationSessions = new ConcurrentHashMap<>();
    /**
     * Keyed by the serial from event 40; the same serial may also key a location session, and
     * event 41 removes both.
     */
    public final ConcurrentHashMap<String, LockScanSession> scanSessions = new ConcurrentHashMap<>();
	public final HashMap<String, BluetoothDevice> devices = new HashMap<>();//address or "_lock_" + lock id, device
	
	/**
	 * Held in one field so stopScan receives the same listener object that startScan registered.
	 */
	public final ResultListener scanCallback = object -> onScanResult(object);

	/**
	 * Registers the event handler and an init callback with the web engine; a failed init is
	 * handled by onBridgeReset.
	 */
	public BluetoothBridge() {
		WebEngineManager.getInstance().addResponseListener(new BridgeHandler());
		WebEngineManager.getInstance().setInitCallback((success, object) -> onBridgeReset(success, object));
	}
	
	public static void create() {
		instance = new BluetoothBridge();
	}
	
	/**
	 * Replies through callback as (success, keep false, data); a reply with a missing or unknown
	 * fromType (getIntValue gives 0) is simply acknowledged.
	 */
	public void handleReply(JSONObject jsonObject, ResultCallback callback) {
		// In debug builds a reply flagged "sdk" is relayed as a broadcast with the flag removed,
		// unless this app already carries the target package name, and is then acknowledged with
		// no further handling.
		if(AppContextUtil.getInstance().isDebug() && jsonObject.getBooleanValue("sdk")) {
			if(!"com.cytanix.navi".equals(AppContextUtil.getApplication().getPackageName())) {
				Intent intent = new Intent("com.cytanix.navi" + ".Z2VuZXJhbE1ldGEK");
				intent.setPackage("com.cytanix.navi");
				intent.setComponent(new ComponentName("com.cytanix.navi", "com.cytanix.navi" + ".AppReceiver"));
				jsonObject.remove("sdk");
				intent.putExtra("data", jsonObject.toJSONString());
				AppContextUtil.getApplication().sendBroadcast(intent);
			}
			callback.onResult(true, false, null);
			return;
		}

		int fromType = jsonObject.getIntValue("fromType");
		if(fromType == 1){
			if(!running){
				callback.onResult(false, false, AppContextUtil.getApplication().getResources().getString(StringResIds.scanNotRunningTip));
				return;
			}
			
			try {
				// reading the fields throws on a malformed reply
				jsonObject.getString("id");
				jsonObject.getBooleanValue("success");
				// A String result passes as is; any other value is read as a JSON array, and a
				// value that cannot be read that way turns the reply into a failure carrying the
				// Throwable.
				if(!(jsonObject.get("result") instanceof String)){
					jsonObject.getJSONArray("result").toJSONString();
				}
				callback.onResult(true, false, null);
			}catch (Throwable e){
				AppContextUtil.log(BluetoothBridge.class.getName(), e);
				callback.onResult(false, false, e);
			}
		}else if(fromType == 2){
			callback.onResult(jsonObject.getBooleanValue("success"), false, jsonObject.get("result"));
		}else if(fromType == 3){
			// Each user session is keyed by a filter object; a reply matching a filter completes
			// that session once and then drops it.
			if(!WebEngineManager.getInstance().userSessions.isEmpty()){
				ArrayList<JSONObject> removeFilter = new ArrayList<>();
				for(Map.Entry<JSONObject, ResultCallback> entry: WebEngineManager.getInstance().userSessions.entrySet()){
					JSONObject filter = entry.getKey();
					if(matchesFilter(jsonObject, filter)){
						ResultCallback userCallback = entry.getValue();
						if(userCallback != null){
							// On success the result is handed on as a JSON object, on failure as a
							// string.
							if(jsonObject.getBooleanValue("success")){
								userCallback.onResult(true, false, jsonObject.getJSONObject("result"));
							}else{
								userCallback.onResult(false, false, jsonObject.getString("result"));
							}
						}
						// The filter is dropped even when its callback is null, and removal waits
						// until after the loop so the session map is not changed while its entries
						// are being iterated.
						removeFilter.add(filter);
					}
				}
				
				if(!removeFilter.isEmpty()){
					for(JSONObject filter: removeFilter){
						WebEngineManager.getInstance().userSessions.remove(filter);
					}
				}
			}
			callback.onResult(true, false, null);
		}else{
			callback.onResult(true, false, null);
		}
	}
	
	public void reset() {
		BleHelper.getInstance().disconnect();
	}

	/**
	 * cancel sends the session's callback one failure reply before it is forgotten; an unknown
	 * serial does nothing.
	 */
	public void removeScanSession(String serial) {
		LockScanSession session = scanSessions.remove(serial);
		if(session != null) session.cancel();
	}

	public void removeLocationSession(String serial) {
		LocationScanSession session = locationSessions.remove(serial);
		if(session != null) session.cancel();
	}
	
	/**
	 * Replies once through callback; when already running it only restarts sensors if a location
	 * session exists and succeeds without touching the scan.
	 */
	public void start(ResultCallback callback) {
		if(running) {
			if(this.locationSessions.size() > 0) {
				BleHelper.getInstance().startSensors();
			}
			
			callback.onResult(true, false, null);
			return;
		}

		running = true;
		
		// The 90 s silence window is counted from this moment, before the first tick can run.
		lastSeenTime = new Date().getTime();
		
		// A timer left from an earlier run is cancelled so its tick loop does not keep going
		// beside the new one.
		if(timer != null) timer.cancel();
		
		timer = new Timer();
		
		// Ticks every 300 ms with no initial delay on the timer's own thread, which is why the
		// session maps are concurrent.
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// A tick already queued when stop cleared running does nothing.
				if(!running) return;
				
				// restart the scan when no beacon has been seen for 90 seconds
				if((new Date().getTime() - lastSeenTime) >= 90000) {
					// force true makes the full stop even while sessions exist. start runs
					// again only if that stop succeeded.
					stop(true, new ResultCallback() {
						
						@Override
						public void onResult(boolean success, boolean keep, Object data) {
							if(success) {
								start(new ResultCallback() {
									
									@Override
									public void onResult(boolean success, boolean keep, Object data) {
										if(!success) {
											AppContextUtil.log(getClass().getName(), data);
										}
									}
								});
							}else {
								AppContextUtil.log(getClass().getName(), data);
							}
						}
					});
					
					return;
				}
				
				// Each sensor buffer is averaged and then replaced with a fresh list, so a tick
				// reports only samples gathered since the previous tick; e.g. samples [1,2,3] and
				// [3,4,5] give [2,3,4].
				if(locationSessions.size() > 0) {
					float[] accelAverage = averageVectors(BleHelper.getInstance().linearAccelValues);
					float[] gravityAverage = averageVectors(BleHelper.getInstance().accelValues);
					float[] magAverage = averageVectors(BleHelper.getInstance().magValues);
					BleHelper.getInstance().linearAccelValues = new ArrayList<>();
					BleHelper.getInstance().accelValues = new ArrayList<>();
					BleHelper.getInstance().magValues = new ArrayList<>();

					// Null when either average is empty or no matrix can be built; the sessions
					// then receive a null orientation.
					float[] orientation = computeRotation(gravityAverage, magAverage);

					for(LocationScanSession locationSession : locationSessions.values()) {
						locationSession.sendLocationRefresh(accelAverage, orientation);
					}
				}
				
				if(scanSessions.size() > 0) {
					for(LockScanSession scanSession : scanSessions.values()) {
						// Each lock session gets one refresh ping per tick.
						scanSession.sendLightRefresh();
					}
				}
			}
		}, 0, 300);
		
		// On success sensors start only if a location session exists, and the web engine is told
		// "init". On failure running is cleared first, so the forced stop sees the bridge as not
		// running and only cancels the timer and sensors, skipping the device clear, the "destroy"
		// notice and stopScan.
		BleHelper.getInstance().startScan(scanCallback, (success, object) -> {
			if(success) {
				if(locationSessions.size() > 0) {
					BleHelper.getInstance().startSensors();
				}
				
				WebEngineManager.getInstance().notifyUpdate(false, "init");
				callback.onResult(true, false, null);
			}else {
				running = false;
				stop(true, (stopped, keep, data) -> {
					if(!stopped) {
						AppContextUtil.log(getClass().getName(), data);
					}
				});
				
				// The caller receives the scan-start error object as failure data.
				callback.onResult(false, false, object);
			}
		}, false);
	}

	/**
	 * Replies once through callback; on a full stop of a running scan the callback is handed to
	 * stopScan, whose result becomes the reply.
	 */
	public void stop(boolean force, ResultCallback callback) {
		// A stop from the bridge while sessions remain keeps scanning and only turns sensors off
		// when no location session is left. Internal callers pass force true to force the full
		// stop.
		if(!force && (locationSessions.size() > 0 || scanSessions.size() > 0)) {
			if(locationSessions.size() == 0) {
				BleHelper.getInstance().stopSensors();
			}

			callback.onResult(true, false, null);
			return;
		}
		
		// Captured before clearing so the scan teardown below runs only if a scan was running; a
		// second stop in a row just succeeds.
		boolean originalRunning = running;
		running = false;
		
		if(timer != null) {
			timer.cancel();
			timer = null;
		}

		BleHelper.getInstance().stopSensors();
		
		if(!originalRunning) {
			callback.onResult(true, false, null);
			return;
		}
		
		// Emptied so later read and write events cannot reach devices cached during the stopped
		// scan.
		devices.clear();
		
		WebEngineManager.getInstance().notifyUpdate(false, "destroy");
		BleHelper.getInstance().stopScan(scanCallback, callback);
	}
	
	/**
	 * A null callback registers nothing, so that serial receives no scan results.
	 */
	public void addScanSession(String serial, ResultCallback callback) {
		if(callback != null) scanSessions.put(serial, new LockScanSession(serial, callback));
	}

	/**
	 * An empty naviId or a null callback registers nothing; building the session sends its
	 * register notice to the web engine at once.
	 */
	public void addLocationSession(String serial, String naviId, int naviType, ResultCallback callback) {
		if(TextUtils.isEmpty(naviId) || callback == null) return;
		locationSessions.put(serial, new LocationScanSession(serial, naviId, naviType, callback));
	}

	public void bindUser(String serviceId, String userId, ResultCallback callback) {
		BleHelper.getInstance().startAdvertisingWithPermission(serviceId, userId, callback);
	}
	
	/**
	 * Returns the component-wise mean: null or empty gives an empty array, a single sample is
	 * returned as that same array, and more are copied and summed using the first vector's length,
	 * so later vectors must not be longer than the first. E.g. [1,2] and [3,4] average to [2,3].
	 */
	public final float[] averageVectors(ArrayList<float[]> vectors) {
		if(vectors != null) {
			int count = vectors.size();
			if(count > 1) {
				ArrayList<float[]> cloneVectors = new ArrayList<>(vectors);
				float[] sums = null;

				for(int j = 0; j < count; j++) {
					float[] vector = cloneVectors.get(j);
					if(sums == null) sums = new float[vector.length];
					for(int k = 0; k < vector.length; k++) sums[k] += vector[k];
				}

				for(int j = 0; j < sums.length; j++) sums[j] = sums[j] / count;
				return sums;
			} else if(count > 0) {
				return vectors.get(0);
			}
		}
		
		return new float[0];
	}
	
	/**
	 * Feeds the gravity and magnetic averages to SensorManager.getRotationMatrix, which fills a
	 * 3x3 rotation matrix in row order; returns that 9-element array, or null when either input is
	 * empty, the call returns false or it throws.
	 */
	public float[] computeRotation(float[] gravity, float[] geomagnetic) {
		float[] result = null;
		
		if(gravity.length > 0 && geomagnetic.length > 0) {
			try {
				float[] outR = new float[9];
				if(SensorManager.getRotationMatrix(outR, null, gravity, geomagnetic)) {
					result = outR;
				}
			} catch(Exception e) {
				AppContextUtil.log(BluetoothBridge.class.getName(), e);
			}
		}
		
		return result;
	}
	
	/**
	 * Passes one linear-acceleration sample to each location session's callback; with no sessions
	 * it does nothing.
	 */
	public void notifyLinear(float[] linear) {
		if(locationSessions.size() > 0){
			for(LocationScanSession locationSession: locationSessions.values()) {
				locationSession.sendLinear(linear);
			}
		}
	}
	
	/**
	 * Passes one orientation sample to each location session's callback in the same way.
	 */
	public void notifyOrientation(float[] orientation) {
		if(locationSessions.size() > 0){
			for(LocationScanSession locationSession: locationSessions.values()) {
				locationSession.sendOrientation(orientation);
			}
		}
	}

	/**
	 * True when every filter key exists in object and object's values for those keys serialize to
	 * the same JSON text as filter. Extra keys in object are ignored, values must match as
	 * serialized, and an empty filter matches any object because both sides print as {}.
	 */
	public final boolean matchesFilter(JSONObject object, JSONObject filter){
		JSONObject objectMap = new JSONObject();
		
		for(Iterator<Map.Entry<String, Object>> iterator = filter.entrySet().iterator(); iterator.hasNext();){
			Map.Entry<String, Object> next = iterator.next();
			String key = next.getKey();
			if(object.containsKey(key)){
				objectMap.put(key, object.get(key));
			}else{
				return false;
			}
		}
		
		return objectMap.toJSONString().equals(filter.toJSONString());
	}
	
	/**
	 * Ignored unless running and given a ScanResult. The device name picks the branch: "fjdw" goes
	 * to the beacon branch, a "SmartLock" prefix, "MBM03" and "pk" go to scan sessions only, and
	 * any other name is dropped.
	 */
	public final void onScanResult(Object object) {
		if(!running) return;
		
		if(!(object instanceof ScanResult)) return;

		ScanResult result = (ScanResult) object;
		
		BluetoothDevice device = result.getDevice();
		
		boolean isLock = false;
		boolean isMbm03 = false;
		boolean isPark = false;

		String deviceName;
		// Reading the name may throw; such a result is logged and dropped.
		try {
			deviceName = device.getName();
			if(!"fjdw".equals(deviceName)) {
				// Every name other than "fjdw" needs at least one scan session and a non-empty
				// name; a null name also stops here.
				if(this.scanSessions.size() <= 0 || TextUtils.isEmpty(deviceName)) return;
				if(deviceName.startsWith("SmartLock")) {
					isLock = true;
				} else if(deviceName.equals("MBM03")){
					isMbm03 = true;
				} else if(deviceName.equals("pk")) {
					isPark = true;
				} else {
					return;
				}
			}
		} catch(Exception e) {
			AppContextUtil.log("scanResult", e);
			return;
		}
		
		ScanRecord record = result.getScanRecord();
		if(record == null) return;
		
		final int NAVI_OFFSET = 7;
		
		byte[] scanRecord = record.getBytes();
		
		// Records under 13 bytes are dropped, which also keeps the reads at bytes 7 and 8 in
		// range.
		if(scanRecord == null || scanRecord.length < 13) return;

		// Each byte becomes two lowercase hex digits, so byte i starts at hex offset 2i; e.g. 0x0A
		// becomes "0a".
		StringBuilder recordBuilder = new StringBuilder();
		for(byte b : scanRecord) {
			recordBuilder.append(Integer.toHexString((b & 0xf0) >> 4)).append(Integer.toHexString((b & 0x0f)));
		}
		
		String target = "dffd";
		
		if(isLock) {
			if(recordBuilder.length() > 38) {//lock id at hex offset 22..38
				String lockId = recordBuilder.substring(22, 38);

				Collection<LockScanSession> list = scanSessions.values();
				int rssi = result.getRssi();
				long time = new Date().getTime();
				for(LockScanSession session : list) {
					session.sendLockScan(lockId, rssi, deviceName, time);
				}

                // The "_lock_" key is what writeLockValue and readLockCharacteristic look up.
                devices.put("_lock_" + lockId, device);
			}
			
			return;
		}
		
		String address = device.getAddress();
		
		if(address == null || address.isEmpty()) return;

		// Uppercased before being sent to sessions and used as a devices key, so later lookups by
		// address must use uppercase.
		address = address.toUpperCase();

		if(isMbm03) {
			Collection<LockScanSession> list = scanSessions.values();
			int rssi = result.getRssi();
			long time = new Date().getTime();
			for(LockScanSession session : list) {
				session.sendMbm03Scan(address, rssi, deviceName, time);
			}
			devices.put(address, device);
		} else if(isPark) {
			// The park payload starts at the "dffd" marker and needs 30 hex digits: digits 14 to
			// 25 form the bound address in pairs and digits 26 to 29 a version read as two decimal
			// numbers. E.g. "a1b2c3d4e5f60102" at digits 14 to 29 gives "A1:B2:C3:D4:E5:F6" and
			// "1.2".
			int index = recordBuilder.indexOf(target);
			if(index == -1) return;
			String payload = recordBuilder.substring(index);
			if(payload.length() < 30) return;
			try {
				Collection<LockScanSession> list = scanSessions.values();
				int rssi = result.getRssi();
				long time = new Date().getTime();
				String bindAddr = "";
				// A colon follows each pair except the last, at idx 24.
				for(int idx = 14; idx < 26; idx += 2) {
					bindAddr += payload.substring(idx, idx + 2) + (idx == 24 ? "" : ":");
				}
				bindAddr = bindAddr.toUpperCase();
				String version = String.format(Locale.getDefault(), "%d.%d",
						Integer.parseInt(payload.substring(26, 28)),
						Integer.parseInt(payload.substring(28, 30)));
				for(LockScanSession session : list) {
					session.sendParkScan(address, bindAddr, version, rssi, deviceName, time);
				}
				devices.put(address, device);
			} catch(Exception e) {
				// A version pair that is not decimal, such as "0a", lands here before any session
				// is told, and the device is not cached.
				AppContextUtil.log(BluetoothBridge.class.getName(), e);
				return;
			}
		} else {
			// Only "fjdw" devices reach this branch, and they need at least one session of either
			// kind.
			if(scanSessions.size() < 1 && locationSessions.size() < 1) return;
			
			int beaconType = scanRecord[NAVI_OFFSET] & 0xFF;
			int beaconLength = scanRecord[NAVI_OFFSET + 1] & 0xFF;
			
			// A type byte of 2 at offset 7 with a length byte of 21 marks a beacon with no "dffd"
			// payload: it refreshes lastSeenTime and is reported with the fixed type "08" and
			// empty env and version, which the send methods then leave out.
			if(beaconType == 2 && beaconLength == 21) {
				lastSeenTime = new Date().getTime();
				int rssi = result.getRssi();
				
				String businessType = "08";
				
				String deviceEnv = "";
				String deviceVersion = "";
				
				if(locationSessions.size() > 0) {
					for(LocationScanSession session : locationSessions.values()) {
						session.sendLocationScan(address, rssi, businessType, deviceEnv, deviceVersion, lastSeenTime);
					}
				}
				
				if(scanSessions.size() > 0) {
					for(LockScanSession session : scanSessions.values()) {
						session.sendLightScan(address, rssi, deviceName, businessType, "", 0, 0, deviceEnv, deviceVersion);
					}
					
					devices.put(address, device);
				}
				
				return;
			}
			
			// Any other record must contain the marker, with at least 28 hex digits from it on.
			int navIndex = recordBuilder.indexOf(target);
			if(navIndex == -1) return;
			
			String payload = recordBuilder.substring(navIndex);
			
			int realLength = payload.length();
			
			if(realLength < 28) return;
			
			lastSeenTime = new Date().getTime();
			int rssi = result.getRssi();
			
			// Digits 4 and 5 are the device type. Under 40 digits, env and version stay null; at
			// 40 or more env comes from digits 14 and 15; above 40 a version is read from digits
			// 28 to 31 as two decimal numbers, so exactly 40 digits yields env with no version.
			String businessType = payload.substring(4, 6).toUpperCase();
			
			String deviceEnv;
			String deviceVersion;
			
			if(realLength < 40) {
				deviceEnv = null;
				deviceVersion = null;
			}else {
				deviceEnv = payload.substring(14, 16);

				if(realLength > 40) {
					try {
						deviceVersion = String.format(Locale.getDefault(),"%d.%d",
								Integer.parseInt(payload.substring(28, 30)),
								Integer.parseInt(payload.substring(30, 32)));
					} catch (Exception e) {
						// A non-decimal version still lets the scan be reported, just without a
						// version.
						AppContextUtil.log(BluetoothBridge.class.getName(), e);
						deviceVersion = null;
					}
				}else {
					deviceVersion = null;
				}
			}
			
			if(locationSessions.size() > 0) {
				for(LocationScanSession session : locationSessions.values()) {
					session.sendLocationScan(address, rssi, businessType, deviceEnv, deviceVersion, lastSeenTime);
				}
			}
			
			if(scanSessions.size() > 0) {
				try {
					// Digits 8 to 11 hold a 16-bit server id, low byte first, each pair read as
					// hex; e.g. "3412" gives 0x34 | 0x12 << 8 = 4660. Digits 12 and 13 are read as
					// a decimal number.
					String functionCode = payload.substring(6, 8);
					int serverIdLow = Integer.parseInt(payload.substring(8, 10), 16);
					int serverIdHigh = Integer.parseInt(payload.substring(10, 12), 16);
					
					serverIdHigh = (serverIdHigh & 0xFF) << 8;
					
					int businessSet = Integer.parseInt(payload.substring(12, 14));
					
					for(LockScanSession session : scanSessions.values()) {
						session.sendLightScan(address, rssi, deviceName, businessType, functionCode, serverIdLow & 0xFF | serverIdHigh, businessSet, deviceEnv, deviceVersion);
					}
				} catch (Exception e) {
					// A parse failure skips the light scan reports, but the device is still cached
					// below.
					AppContextUtil.log(BluetoothBridge.class.getName(), e);
				}
				
				devices.put(address, device);
			}
		}
	}
	
	/**
	 * One location client keyed by serial: its register, unregister, scan and refresh messages go
	 * to the web engine as notices, while linear and orientation samples go straight to its
	 * callback as JSON strings with keep true.
	 */
	public static final class LocationScanSession{
        public final String serial;
		public final String naviId;
		public ResultCallback callback;
		
		/**
		 * Set only while one synchronous refresh notice is being sent, so a refresh entered again
		 * during that notice is skipped.
		 */
		public boolean refreshing;//传递中
		
		public LocationScanSession(String serial, String naviId, int naviType, ResultCallback callback) {
			this.serial = serial;
            this.naviId = naviId;
			this.callback = callback;

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("from", "locationScanRegister");
            jsonObject.put("serial", serial);
			jsonObject.put("naviId", naviId);
			jsonObject.put("naviType", naviType);
			WebEngineManager.getInstance().notifyLoginSuccess(jsonObject);
		}

		/**
		 * The callback gets one failure reply and is then cleared, which turns every later send
		 * into a no-op; the unregister notice goes out on every call.
		 */
		public void cancel() {
			if(callback != null) {
				callback.onResult(false, false, null);
				callback = null;
			}
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("from", "locationScanUnRegister");
            jsonObject.put("serial", serial);
			WebEngineManager.getInstance().notifyLoginSuccess(jsonObject);
		}
		
		public void sendLinear(float[] linear) {
			if(callback != null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("from", "scan");
                jsonObject.put("serial", serial);
				jsonObject.put("naviId", naviId);
				jsonObject.put("r-d", linear);
				callback.onResult(true, true, jsonObject.toJSONString());
			}
		}
		
		public void sendOrientation(float[] convertedOrientation) {
			if(callback != null) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("from", "scan");
                jsonObject.put("serial", serial);
				jsonObject.put("naviId", naviId);
				jsonObject.put("r-e", convertedOrientation);
				callback.onResult(true, true, jsonObject.toJSONString());
			}
		}
		
		/**
		 * Sent through the web engine rather than the callback, but only while the callback is
		 * still set; an empty env or version is left out.
		 */
		public void sendLocationScan(String address, int rssi, String businessType, String deviceEnv, String deviceVersion, long time) {
			if(callback == null) return;

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("from", "locationScan");
            jsonObject.put("serial", serial);
			jsonObject.put("address", address);
			jsonObject.put("rssi", rssi);
			jsonObject.put("deviceType", businessType);
			if(!TextUtils.isEmpty(deviceEnv)) jsonObject.put("deviceEnv", deviceEnv);
			if(!TextUtils.isEmpty(deviceVersion)) jsonObject.put("version", deviceVersion);
			jsonObject.put("time", time);
			WebEngineManager.getInstance().notifyLoginSuccess(jsonObject);
		}
		
		/**
		 * The orientation sent here may be null when no rotation matrix was available.
		 */
		public void sendLocationRefresh(float[] accelAverage, float[] orientation) {
			if(callback == null) return;
			
			if(refreshing) return;
			
			refreshing = true;

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("from", "locationScanRefresh");
            jsonObject.put("serial", serial);
			jsonObject.put("linear", accelAverage);
			jsonObject.put("orientation", orientation);
			WebEngineManager.getInstance().notifyLoginSuccess(jsonObject);
			
			refreshing = false;
		}
	}
	
	/**
	 * One scan client keyed by serial; each result reaches its callback as a JSON string with keep
	 * true, and a throw while building or delivering one is logged rather than passed up.
	 */
	public static final class LockScanSession {
        public final String serial;
		public ResultCallback callback;
		
		public boolean refreshing;//传递中
		
		public LockScanSession(String serial, ResultCallback callback) {
			this.serial = serial;
			this.callback = callback;
		}
		
		/**
		 * The callback gets one failure reply and is then cleared, so later sends do nothing.
		 */
		public void cancel() {
			if(callback != null) {
				callback.onResult(false, false, null);
				callback = null;
			}
		}
		
		public void sendLockScan(String lockId, int rssi, String btName, long time) {
			if(callback == null) return;
			
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("from", "lockScan");
                jsonObject.put("serial", serial);
				jsonObject.put("time", time);
				jsonObject.put("address", lockId);
				jsonObject.put("rssi", rssi);
				jsonObject.put("name", btName);
				callback.onResult(true, true, jsonObject.toJSONString());
			}catch(Throwable e) {
				AppContextUtil.log(LockScanSession.class.getName(), e);
			}
		}

		public void sendMbm03Scan(String mac, int rssi, String btName, long time) {
			if(callback == null) return;

			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("from", "MBM03Scan");
				jsonObject.put("serial", serial);
				jsonObject.put("time", time);
				jsonObject.put("address", mac);
				jsonObject.put("rssi", rssi);
				jsonObject.put("name", btName);
				callback.onResult(true, true, jsonObject.toJSONString());
			}catch(Throwable e) {
				AppContextUtil.log(LockScanSession.class.getName(), e);
			}
		}

		public void sendParkScan(String mac, String bindMac, String version, int rssi, String btName, long time) {
			if(callback == null) return;

			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("from", "parkScan");
				jsonObject.put("serial", serial);
				jsonObject.put("time", time);
				jsonObject.put("address", mac);
				jsonObject.put("bindAddress", bindMac);
				jsonObject.put("version", version);
				jsonObject.put("rssi", rssi);
				jsonObject.put("name", btName);
				callback.onResult(true, true, jsonObject.toJSONString());
			}catch(Throwable e) {
				AppContextUtil.log(LockScanSession.class.getName(), e);
			}
		}

		/**
		 * The time is taken here when sending, while the lock, MBM03 and park messages use the
		 * time their caller passed in.
		 */
		public void sendLightScan(String address, int rssi, String deviceName, String businessType, String functionCode, int functionServerId, int businessSet, String deviceEnv, String deviceVersion) {
			if(callback == null) return;

			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("from", "lightScan");
                jsonObject.put("serial", serial);
				jsonObject.put("time", new Date().getTime());
				jsonObject.put("address", address);
				jsonObject.put("rssi", rssi);
				jsonObject.put("name", deviceName);
				jsonObject.put("deviceType", businessType);
				jsonObject.put("funcId", functionCode);
				jsonObject.put("serverId", functionServerId);
				jsonObject.put("openParam", businessSet);
				if(!TextUtils.isEmpty(deviceEnv)) jsonObject.put("deviceEnv", deviceEnv);
				if(!TextUtils.isEmpty(deviceVersion)) jsonObject.put("version", deviceVersion);
				callback.onResult(true, true, jsonObject.toJSONString());
			}catch(Throwable e) {
				AppContextUtil.log(LockScanSession.class.getName(), e);
			}
		}

		/**
		 * Sends one refresh ping under the same guard used by the location refresh.
		 */
		public void sendLightRefresh() {
			if(callback == null) return;

			if(refreshing) return;

			refreshing = true;

			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("from", "lightScanRefresh");
                jsonObject.put("serial", serial);
				callback.onResult(true, true, jsonObject.toJSONString());
			}catch(Throwable e) {
				AppContextUtil.log(LockScanSession.class.getName(), e);
			}

			refreshing = false;
		}
		
	}

	/**
	 * Maps event codes to bridge calls. It returns false only for codes it does not know; a known
	 * code with missing or empty fields falls through to replyError and still returns true.
	 */
	public final static class BridgeHandler extends BaseEventHandler {
		/**
		 * Callbacks registered by event 40, keyed by serial and kept until event 41; event 42
		 * pushes data through them.
		 */
		public final HashMap<String, ResultCallback> pendingCallbacks = new HashMap<>();

		@Override
		public boolean handle(String category, int eventCode, JSONObject data, ResultCallback callback) {
			if(eventCode == 43) {
				BluetoothBridge.instance.start(callback);
				return true;
			}else if(eventCode == 44) {
				BluetoothBridge.instance.stop(false, callback);
				return true;
			}else if(eventCode == 46) {
				BluetoothBridge.instance.reset();
				callback.onResult(true, false, null);
				return true;
			}else if(eventCode == 47) {
				if(data != null) {
					String serviceId = data.getString("serviceId");
					String userId = data.getString("userId");
					
					if(!TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(userId)) {
						BluetoothBridge.instance.bindUser(serviceId, userId, callback);
						return true;
					}
				}
			}else if(eventCode == 48) {
				if(data != null) {
					BluetoothBridge.instance.handleReply(data, callback);
					return true;
				}
			}else if(eventCode == 40) {
				if(data != null) {
					String serial = data.getString("serial");
					if(!TextUtils.isEmpty(serial)) {
						String naviId = data.getString("naviId");
						if(!TextUtils.isEmpty(naviId)) {
							int naviType = data.getIntValue("naviType");
							BluetoothBridge.instance.addLocationSession(serial, naviId, naviType, callback);
						} else {
							BluetoothBridge.instance.addScanSession(serial, callback);
						}

						// Recorded even when the session add ignored a null callback.
						pendingCallbacks.put(serial, callback);
						return true;
					}
				}
			}else if(eventCode == 41) {
				if(data != null) {
					String serial = data.getString("serial");

					if(!TextUtils.isEmpty(serial)) {
						BluetoothBridge.instance.removeLocationSession(serial);
						BluetoothBridge.instance.removeScanSession(serial);

						ResultCallback addScanCallback = pendingCallbacks.remove(serial);

						// The reply says whether a registration for that serial was pending.
						if(addScanCallback != null) callback.onResult(true, false, true);
						else callback.onResult(true, false, false);

						return true;
					}
				}
			}else if(eventCode == 42) {
				if(data != null) {
					String serial = data.getString("serial");

					if(!TextUtils.isEmpty(serial)) {
						ResultCallback addScanCallback = pendingCallbacks.get(serial);

						if(addScanCallback != null) {
							String result = data.getString("data");
							// The data string is cached under "cache_sLocation" and passed to the
							// registered callback with keep true.
							WebEngineManager.getInstance().putConfig("cache_sLocation", result);
							addScanCallback.onResult(true, true, result);
							callback.onResult(true, false, true);
						} else {
							callback.onResult(true, false, false);
						}

						return true;
					}
				}
			}else if(eventCode == 49) {
				if(data != null) {
					String lightId = data.getString("lightId");
					String serviceId = data.getString("serviceId");
					String characterId = data.getString("characterId");
					if(!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(characterId)) {
						// Event 49 writes with a null value, while event 45 below requires one.
						BluetoothBridge.instance.writeLightValue(lightId, serviceId, characterId, null, callback);
						return true;
					}
				}
			} else if(eventCode == 45) {
				if(data != null) {
					String lightId = data.getString("lightId");
					String serviceId = data.getString("serviceId");
					String characterId = data.getString("characterId");
					String value = data.getString("value");

					if(!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(characterId) && !TextUtils.isEmpty(value)) {
						BluetoothBridge.instance.writeLightValue(lightId, serviceId, characterId, value, callback);
						return true;
					}
				}
			} else if(eventCode == 401) {
				if(data != null) {
					String lightId = data.getString("lightId");
					String serviceId = data.getString("serviceId");
					String characterId = data.getString("characterId");

					if(!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(characterId)) {
						// Events 401 and 402 reach lock devices through the "_lock_" key.
						BluetoothBridge.instance.readLockCharacteristic(lightId, serviceId, characterId, callback);
						return true;
					}
				}
			} else if(eventCode == 402) {
				if(data != null) {
					String lightId = data.getString("lightId");
					String serviceId = data.getString("serviceId");
					String characterId = data.getString("characterId");
					String value = data.getString("value");

					if(!TextUtils.isEmpty(lightId) && !TextUtils.isEmpty(serviceId) && !TextUtils.isEmpty(characterId) && !TextUtils.isEmpty(value)) {
						BluetoothBridge.instance.writeLockValue(lightId, serviceId, characterId, value, callback);
						return true;
					}
				}
			} else {
				return false;
			}

			replyError(callback);
			return true;
		}

	}

	/**
	 * On a failed init the location sessions are dropped without cancel, so no unregister notice
	 * or failure reply is sent; stop(false) then keeps scanning while scan sessions remain, only
	 * turning sensors off, and stops fully otherwise.
	 */
	public final void onBridgeReset(boolean success, Object object) {
		if(!success) {
			locationSessions.clear();
			stop(false, (stopped, keep, data) -> {
				if(!stopped) {
					AppContextUtil.log(getClass().getName(), data);
				}
			});
		}
	}

	/**
	 * Finds the device onScanResult cached under "_lock_" plus the lock id; each full stop empties
	 * that map, so only devices seen since the last start are found.
	 */
	public void writeLockValue(String lockId, String serviceId, String characterId, String command, ResultCallback callback) {
		BluetoothDevice device = devices.get("_lock_" + lockId);
		BleHelper.getInstance().connectMode2(device, serviceId, characterId, command, callback);
	}

	public void readLockCharacteristic(String lockId, String serviceId, String characterId, ResultCallback callback) {
		BluetoothDevice device = devices.get("_lock_" + lockId);
		BleHelper.getInstance().connectNotify(device, serviceId, characterId, callback);
	}

	/**
	 * Light, MBM03 and park devices are cached under their uppercased address.
	 */
	public void writeLightValue(String address, String serviceId, String characterId, String command, ResultCallback callback) {
		BluetoothDevice device = devices.get(address);
		BleHelper.getInstance().connectPlain(device, serviceId, characterId, command, callback);
	}
}
