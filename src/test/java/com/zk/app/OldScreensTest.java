/*
 * Checks the host activities and their wiring: the splash creates a Flutter engine once, caches it
 * under "engine_zk" and starts ZkFlutterActivity with it. open builds that host and attaches to
 * the cached engine as the Dart side, collecting ZK/plugin_event events into events, and call
 * invokes the main channel with the reply landing in got[0]. Tests cover new-intent and
 * second-activity events, a distance call, a location fix, the map platform view, the stored
 * permission and activity-result callbacks, and the mini-pay return.
 */
package com.zk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import app.bluetooth.MapViewFactory;
import app.pay.PayManager;
import channel.ChannelStringIds;
import com.amap.api.maps.AMap;
import com.zk.app.api.NavigationHelper;
import com.zk.app.park.aliapi.AlipayMiniCallbackActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {
    /**
     * Every event on the plugin event stream, in arrival order; tests read the last one.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Slot 0 holds the call reply or first callback value, slot 1 a second value, slot 2
     * activity-result data.
     */
    private final Object[] got = new Object[3];
    private ActivityController<ZkFlutterActivity> host;
    private FlutterEngine engine;

    private Intent splash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash must finish itself after starting the host; its next started intent is what
        // the host is built with.
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    /** Starts the host as the splash does, and listens on its stream as the Dart side. */
    private ZkFlutterActivity open() {
        host = Robolectric.buildActivity(ZkFlutterActivity.class, splash()).setup();
        // The same engine the host uses, as splashCachesEngineOnceAndStartsHost proves.
        engine = FlutterEngineCache.getInstance().get("engine_zk");
        engine.getDartExecutor().listenFromDart("ZK/plugin_event", null, new EventChannel.EventSink() {
            @Override public void success(Object event) { events.add(event); }
            @Override public void endOfStream() { }
        });
        return host.get();
    }

    @Test public void splashCachesEngineOnceAndStartsHost() {
        // Clearing the cached entry makes the first splash create the engine; the second splash
        // must leave the same instance in place.
        FlutterEngineCache.getInstance().put("engine_zk", null);
        Intent intent = splash();
        FlutterEngine cached = FlutterEngineCache.getInstance().get("engine_zk");
        assertEquals(ZkFlutterActivity.class.getName(), intent.getComponent().getClassName());
        splash();
        assertSame(cached, FlutterEngineCache.getInstance().get("engine_zk"));
        assertSame(cached, Robolectric.buildActivity(ZkFlutterActivity.class, intent).setup().get().getFlutterEngine());
    }

    @Test public void newIntentReachesPluginEventStream() {
        open();
        host.newIntent(new Intent().putExtra("from", "push").putExtra("fromData", "d"));
        // The new intent's from and fromData extras arrive as one map event.
        assertEquals(Map.of("from", "push", "fromData", "d"), events.get(events.size() - 1));
    }

    /** The Dart side's call on the main channel; its answer or error lands in got[0]. */
    private void call(String code, Object arguments) {
        engine.getDartExecutor().invokeFromDart(RuntimeEnvironment.getApplication().getString(ChannelStringIds.channel_method),
                code, arguments, new MethodChannel.Result() {
                    @Override public void success(Object r) { got[0] = r; }
                    // Code, message and details are joined into one string so a failure still
                    // fills got[0].
                    @Override public void error(String c, String m, Object d) { got[0] = c + m + d; }
                    @Override public void notImplemented() { got[0] = "notImplemented"; }
                });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void dartCallIsAnsweredThroughDispatch() {
        open();
        Map<String, Object> p1 = Map.of("latitude", 39.90, "longitude", 116.4);
        Map<String, Object> p2 = Map.of("latitude", 39.91, "longitude", 116.4);
        // Code 52 with two points 0.01 degrees of latitude apart; 0.01 × about 111.2 km per degree
        // gives about 1112 m, checked within 20.
        call("52", Map.of("p1", p1, "p2", p2));
        assertEquals(1112, (Double) got[0], 20);
    }

    @Test public void locationAsksTheOldHostForItsPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        // All four permissions are granted before the host opens and the location call is made.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        gps.setProviderEnabled("gps", true);
        open();
        // Code 50 with mode 1 and no offset; it answers only after the simulated fix is delivered
        // and the looper idled, so got[0] is read after that.
        call("50", Map.of("locationMode", 1, "isOffset", false));
        Location fix = new Location("gps");
        fix.setLatitude(39.9074);
        fix.setLongitude(116.3913);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(39.9074, ((Number) ((Map) got[0]).get("latitude")).doubleValue(), 1e-9);
    }

    @Test public void mapViewTypeCreatesMap() {
        open();
        // Creates view id 1 with a logo position and a camera of target 30, 120 and zoom 12; the
        // map reached through mapController.plugin.aMap must show that camera.
        MapViewFactory view = (MapViewFactory) engine.getPlatformViewsController().getRegistry().createView("ZK/mapView_plugin", 1,
                Map.of("logoPosition", 1, "camera", Map.of("target", Map.of("latitude", 30.0, "longitude", 120.0), "zoom", 12.0)));
        AMap map = view.mapController.plugin.aMap;
        assertEquals(12.0, map.getCameraPosition().zoom, 1e-6);
        assertEquals(30.0, map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test public void resultsReachStoredCallbacks() {
        ZkFlutterActivity activity = open();
        // Callback maps are replaced and keyed by the request code as a string, so request code 7
        // finds "7"; one grant and one denial give ok false and denied ["b"].
        activity.permissionCallbacks = new HashMap<>();
        activity.permissionCallbacks.put("7", (ok, denied) -> { got[0] = ok; got[1] = denied; });
        activity.onRequestPermissionsResult(7, new String[] {"a", "b"},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(false, got[0]);
        assertEquals(List.of("b"), got[1]);
        Intent data = new Intent();
        activity.activityResultCallbacks = new HashMap<>();
        activity.activityResultCallbacks.put("8", (code, d) -> got[2] = d);
        // Request code 8 finds "8", and the same Intent instance is handed through.
        activity.onActivityResult(8, Activity.RESULT_OK, data);
        assertSame(data, got[2]);
    }

    @Test public void secondActivitySendsEventAndIsKnownWhileAlive() {
        open();
        ActivityController<ZkFlutterSecondActivity> second = Robolectric.buildActivity(ZkFlutterSecondActivity.class,
                new Intent().putExtra("from", "second").putExtra("fromData", "x")).setup();
        assertEquals(Map.of("from", "second", "fromData", "x"), events.get(events.size() - 1));
        // While alive the second activity is NavigationHelper's current activity; after destroy it
        // no longer is.
        assertSame(second.get(), NavigationHelper.getInstance().currentActivity());
        second.destroy();
        assertNotSame(second.get(), NavigationHelper.getInstance().currentActivity());
    }

    @Test public void aliMiniPayReturnReachesWaitingCall() {
        Robolectric.buildActivity(ZkFlutterSecondActivity.class).setup();
        PayManager.instance.aliMiniPay("order", (ok, keep, value) -> { got[0] = ok; got[1] = value; });
        Robolectric.buildActivity(AlipayMiniCallbackActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("zkpark://zkaliminipay?errCode=0000"))).setup();
        assertEquals(true, got[0]);
        assertEquals("0000", got[1]);
    }
}
