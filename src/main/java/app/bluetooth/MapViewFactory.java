/*
 * Creates a native map view for a Flutter platform view and bridges it to Dart. createView builds
 * a MapController whose callbacks forward map events and camera changes onto a per-view event
 * stream. It then opens a method channel tagged with the controller's map id and turns the
 * creation params into the map's options. disposeNativeView tears the three objects down and
 * clears them.
 */
package app.bluetooth;

import android.content.Context;
import android.view.View;

import callback.AssetResolver;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.FlutterChannelManager;
import com.zk.app.api.MapController;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Map;

public class MapViewFactory extends FlutterChannelManager.PlatformViewBase {

    /**
     * All three are set in createView and reset to null in disposeNativeView.
     */
    public MapController mapController;
    public FlutterChannelManager.MethodChannelHandler viewHandle;
    public FlutterChannelManager.EventStreamHandler eventStream;

    @Override
    public View createView(DartExecutor messenger, Context context, int id, Object param) {
        // These callbacks read eventStream when they run, not when they are created. Events
        // that arrive before the stream is assigned below, or after disposal clears it, are
        // dropped, and onEvent then returns false.
        mapController = new MapController(new AssetResolver() {
            @Override
            public boolean onEvent(JSONObject data) {
                if (eventStream != null) {
                    eventStream.sendEvent(data);
                    return true;
                }
                return false;
            }

            @Override
            public void onCameraChange(JSONObject data) {
                if (eventStream != null) {
                    // Camera events are copied into a new object before the cameraChange flag is
                    // added, so the caller's data is left unchanged and Dart can tell these events
                    // apart from the others.
                    JSONObject object = new JSONObject();
                    object.putAll(data);
                    object.put("cameraChange", true);
                    eventStream.sendEvent(object);
                }
            }

            @Override
            public String resolveAssetKey(String s) {
                return FlutterChannelManager.getInstance().assetLookupKey(s);
            }
        });
        // Must follow the controller's creation, because the channel name comes from
        // mapController.getMapId().
        viewHandle = FlutterChannelManager.getInstance().createTaggedMethodChannel(messenger, mapController.getMapId(), id);
        eventStream = FlutterChannelManager.getInstance().createEventStreamHandler(messenger, id);
        JSONObject args;
        // Params that are not a Map give an empty object, so every option below falls back to
        // fastjson's defaults: 0 for ints, false for booleans and null for camera. For example,
        // {"mode": 2} yields mode 2 with all gestures and controls off.
        if (param instanceof Map) {
            args = new JSONObject((Map) param);
        } else {
            args = new JSONObject();
        }
        int mode = args.getIntValue("mode");
        int logoPos = args.getIntValue("logoPosition");
        int mapType = args.getIntValue("mapType");
        JSONObject position = args.getJSONObject("camera");
        boolean showInDoors = args.getBooleanValue("showIndoorMap");
        boolean scaleControl = args.getBooleanValue("scaleControlsEnabled");
        boolean zoomControl = args.getBooleanValue("zoomControlsEnabled");
        boolean compassEnabled = args.getBooleanValue("compassEnabled");
        boolean scrollAble = args.getBooleanValue("scrollGesturesEnabled");
        boolean zoomAble = args.getBooleanValue("zoomGesturesEnabled");
        boolean tiltAble = args.getBooleanValue("tiltGesturesEnabled");
        boolean rotateAble = args.getBooleanValue("rotateGesturesEnabled");
        return mapController.createView(context, mode, logoPos, mapType, position, showInDoors, scaleControl, zoomControl, compassEnabled, scrollAble, zoomAble, tiltAble, rotateAble);
    }

    @Override
    public void disposeNativeView() {
        // Each field is checked and cleared, so a second call does nothing. The event stream is
        // closed before the controller is destroyed, so any event raised during destroy reaches
        // onEvent with no stream and is dropped.
        if (viewHandle != null) {
            viewHandle.release();
            viewHandle = null;
        }
        if (eventStream != null) {
            eventStream.closeStream();
            eventStream = null;
        }
        if (mapController != null) {
            mapController.destroy();
            mapController = null;
        }
    }
}
