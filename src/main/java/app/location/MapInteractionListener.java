/*
 * Turns AMap camera, reverse-geocode and marker events into JSON reports for a subclass. When the
 * camera settles, mode 1 reports the raw centre at once. Any other mode first looks the centre up
 * in NaviBridge.instance's geofences and, on a miss, schedules onDelayedLocation one second later
 * through the handler that setMode(0) creates. A successful reverse geocode is stored as a
 * geofence and is reported only if the camera is still near it. lastLat and lastLng hold the last
 * accepted centre and are shared by these paths.
 */
package app.location;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeResult;

/** Listens for AMap interactions and reports map or geofence hits. */
public abstract class MapInteractionListener implements GeocodeSearch.OnGeocodeSearchListener, AMap.OnCameraChangeListener, AMap.OnMarkerClickListener {
    /**
     * Last accepted camera centre in degrees, starting at 0.0; written by onCameraChangeFinish and
     * compared against by both it and onRegeocodeSearched.
     */
    public double lastLat;
    public double lastLng;
    /**
     * Non-null only after setMode(0) and until cancelPending or another setMode; while null,
     * geofence misses are not followed up.
     */
    public Handler delayHandler;
    public int mode;
    /**
     * Time of the last forwarded onCameraChange in epoch milliseconds; starting at 0 lets the
     * first event through.
     */
    public long lastCameraTime = 0;

    /**
     * Drops any queued delayed lookup and the handler itself, so no onDelayedLocation can fire
     * until setMode(0) runs again.
     */
    public void cancelPending() {
        if (delayHandler != null) {
            delayHandler.removeCallbacksAndMessages(null);
            delayHandler = null;
        }
    }

    public abstract void onLocationResolved(JSONObject data);

    public abstract boolean onMarkerTapped(JSONObject data);

    /**
     * Copies a marker's options into a flat JSON object for onMarkerTapped; latLng is a nested
     * object with latitude and longitude, or null when the marker has no position.
     */
    private JSONObject markerToJson(MarkerOptions marker) {
        JSONObject data = new JSONObject();
        LatLng position = marker.getPosition();
        JSONObject latLng = position != null ? new JSONObject() : null;
        if (position != null) {
            latLng.put("latitude", position.latitude);
            latLng.put("longitude", position.longitude);
        }

        data.put("latLng", latLng);
        data.put("title", marker.getTitle());
        data.put("snippet", marker.getSnippet());
        data.put("anchorU", marker.getAnchorU());
        data.put("anchorV", marker.getAnchorV());
        data.put("zIndex", marker.getZIndex());
        data.put("isDraggable", marker.isDraggable());
        data.put("isVisible", marker.isVisible());
        data.put("offsetX", marker.getInfoWindowOffsetX());
        data.put("offsetY", marker.getInfoWindowOffsetY());
        data.put("period", marker.getPeriod());
        data.put("isGps", marker.isGps());
        data.put("isFlat", marker.isFlat());
        data.put("isRotatingMode", marker.isRotatingMode());
        data.put("angleOffset", marker.getAngleOffset());
        data.put("isBelowMaskLayer", marker.isBelowMaskLayer());
        return data;
    }

    public abstract void onDelayedLocation(LatLng target);

    public void setMode(int mode) {
        this.mode = mode;

        // Mode 0 binds a new handler to the calling thread's Looper, so it has to be called on a
        // thread that has one, such as the main thread.
        if (mode == 0) {
            delayHandler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message message) {
                    // Only what 0 carrying a LatLng, as posted by onCameraChangeFinish, is acted
                    // on; any other message is ignored.
                    if (message.what == 0) {
                        Object target = message.obj;
                        if (target instanceof LatLng) {
                            MapInteractionListener.this.onDelayedLocation((LatLng) target);
                        }
                    }
                }
            };
        } else {
            delayHandler = null;
        }
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Example: events at 1000, 1030 and 1060 ms forward only the first and the last, since 30
        // ms is under the limit and 60 ms is not.
        long now = System.currentTimeMillis();

        // 限制回调频率（如 50ms）
        if (now - lastCameraTime < 50) return;
        lastCameraTime = now;

        onCameraMoved(cameraPosition.target);
    }

    public abstract void onCameraMoved(LatLng target);

    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        LatLng target = cameraPosition.target;

        // A centre with latitude or longitude exactly 0.0 is treated as no fix and ignored.
        if (target.latitude != 0.0d && target.longitude != 0.0d) {
            // Mode 1 reports every settled centre with no geofence lookup and no distance filter.
            if (mode == 1) {
                lastLat = target.latitude;
                lastLng = target.longitude;
                JSONObject message = new JSONObject();
                message.put("mode", mode);
                message.put("latitude", lastLat);
                message.put("longitude", lastLng);
                onLocationResolved(message);
            } else {
                double latDiff = Math.abs(lastLat - target.latitude);
                double lngDiff = Math.abs(lastLng - cameraPosition.target.longitude);
                // Moves within 0.001 degrees on both axes count as the same place: from (30.0000,
                // 120.0000) to (30.0006, 120.0009) nothing happens, and lastLat/lastLng stay put
                // so small moves do not add up.
                if (latDiff <= 0.001d && lngDiff <= 0.001d) {
                    return;
                }

                lastLat = target.latitude;
                lastLng = target.longitude;
                JSONObject result = NaviBridge.instance.findGeofence(lastLat, lastLng);
                if (result != null) {
                    onLocationResolved(result);
                } else if (delayHandler != null) {
                    // Each new miss cancels the earlier queued message, so onDelayedLocation fires
                    // one second after the latest miss unless another miss or cancelPending
                    // replaces it.
                    delayHandler.removeCallbacksAndMessages(null);
                    Message message = new Message();
                    message.what = 0;
                    message.obj = cameraPosition.target;
                    delayHandler.sendMessageDelayed(message, 1000L);
                }
            }
        }
    }

    @Override
    public void onRegeocodeSearched(RegeocodeResult result, int code) {
        // Other codes and null results are dropped silently.
        if (result != null && code == AMapException.CODE_AMAP_SUCCESS) {
            LatLonPoint point = result.getRegeocodeQuery().getPoint();
            double latitude = point.getLatitude();
            double longitude = point.getLongitude();
            // Rejected only when both coordinates are 0.0, unlike the camera checks, which reject
            // either one.
            if (latitude != 0.0d || longitude != 0.0d) {
                RegeocodeAddress address = result.getRegeocodeAddress();
                JSONObject payload = new JSONObject();
                payload.put("latitude", latitude);
                payload.put("longitude", longitude);
                payload.put("province", address.getProvince());
                payload.put("city", address.getCity());
                payload.put("district", address.getDistrict());
                payload.put("address", address.getFormatAddress());
                // Stored before the proximity test, so the address is kept for later camera stops
                // even when this result is not reported.
                NaviBridge.instance.addGeofence(latitude, longitude, payload);
                double latDiff = Math.abs(lastLat - latitude);
                double lngDiff = Math.abs(lastLng - longitude);
                // Reported only while the last accepted centre is within 0.001 degrees of the
                // geocoded point on both axes, so results for places the camera has left are not
                // delivered.
                if (latDiff <= 0.001d && lngDiff <= 0.001d) {
                    onLocationResolved(payload);
                }
            }
        }
    }

    @Override
    public void onGeocodeSearched(GeocodeResult result, int code) {
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        MarkerOptions options = marker.getOptions();
        // No options means false without calling onMarkerTapped; otherwise the subclass's answer
        // decides whether the tap is consumed.
        return options != null && onMarkerTapped(markerToJson(options));
    }
}
