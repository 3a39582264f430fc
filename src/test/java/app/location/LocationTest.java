/*
 * Robolectric tests drive the location bridge the way Dart would: each test invokes a numbered
 * method on the main method channel through the Flutter engine's DartExecutor, drains the main
 * looper, and reads the reply captured by a Dart stub. Setup grants the location-related
 * permissions, enables the shadow GPS provider, disables the network provider, resets the channel
 * manager's stream, and starts the host activity from the intent the splash activity launched.
 * Fixes are pushed through the shadow LocationManager, so answers that wait for a position appear
 * in the stub only after fix(). Navigation events pile up in root in arrival order, which lets
 * tests index them by position.
 */
package app.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.light.base.StringResIds;
import channel.ChannelStringIds;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.zk.app.api.CytanixAMapActivity;
import com.zk.app.api.FlutterChannelManager;
import com.zk.app.api.WebEngineManager;
import com.zk.app.park.SplashActivity;
import com.zk.app.park.ZkFlutterActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J5: NaviBridge codes 50–57 as the Dart side reaches them on the main channel. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    /**
     * Granted in setup so permission checks pass; one test later denies fine location on its own
     * to reach the refusal path.
     */
    static final String[] PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS", "android.permission.READ_PHONE_STATE",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.BLUETOOTH",
            "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT"};

    /**
     * One stub serves both as the Result of a single call and as the sink of the root stream.
     * success both overwrites answer and appends to events. error keeps only code and details
     * joined by a colon and drops the message, which is why tests match errors with endsWith.
     * notImplemented and endOfStream leave answer and error null.
     */
    static final class Dart implements MethodChannel.Result, EventChannel.EventSink {
        final List<Object> events = new ArrayList<>();
        Object answer;
        String error;

        @Override public void success(Object result) { answer = result; events.add(result); }
        @Override public void error(String code, String message, Object details) { error = code + ":" + details; }
        @Override public void notImplemented() { }
        @Override public void endOfStream() { }
    }

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used both to switch providers on and off and to deliver simulated fixes.
     */
    ShadowLocationManager gps;
    ZkFlutterActivity host;
    DartExecutor dart;
    /**
     * Receives every root-channel event for the whole test, so the first navigation event is
     * always at index 0.
     */
    Dart root = new Dart();

    @Before
    public void host() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        gps = shadowOf((android.location.LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        gps.setProviderEnabled("gps", true);
        gps.setProviderEnabled("network", false);
        // Reset before the host is built, because the manager is a shared instance reached through
        // getInstance.
        FlutterChannelManager.getInstance().disposeStream();
        // The host is built from the intent the splash actually started, so it gets whatever
        // extras the splash puts on it.
        Intent next = shadowOf(Robolectric.setupActivity(SplashActivity.class)).getNextStartedActivity();
        host = Robolectric.buildActivity(ZkFlutterActivity.class, next).setup().get();
        dart = host.getFlutterEngine().getDartExecutor();
        // Registered before any call is made so that no navigation event is sent before root is
        // listening.
        dart.listenFromDart(app.getString(ChannelStringIds.channel_event_root), null, root);
    }

    Dart call(String code, String json) {
        Dart result = new Dart();
        // Clearing UseBigDecimal makes decimals arrive as Double, as they do from Dart's codec. A
        // null json sends null arguments.
        dart.invokeFromDart(app.getString(ChannelStringIds.channel_method), code, json == null ? null : JSON.parse(json, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.mask), result);
        // Idling runs any posted work, so a synchronous answer is already in result on return; an
        // answer that waits for a fix stays null.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Builds a gps fix with 10 m accuracy and the current time, then idles so the listener
     * callbacks posted by simulateLocation run.
     */
    void fix(double lat, double lng) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        gps.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static double num(Object map, String key) {
        // Goes through Number because a parsed value may be an Integer or a Double; a missing key
        // fails with a NullPointerException.
        return ((Number) ((Map) map).get(key)).doubleValue();
    }

    /** 50: the first GPS fix, moved into GCJ-02, with its address; the place then answers for points within 0.001°. */
    @Test
    public void location50AnswersTheFirstFixWithItsAddress() {
        Dart located = call("50", "{\"isNeedAddress\":true}");
        // Code 50 does not answer until the first fix arrives.
        assertNull(located.answer);
        fix(39.9074, 116.3913);
        Map place = (Map) located.answer;
        assertEquals(0, place.get("errorCode"));
        assertEquals("天安门", place.get("poiName"));
        assertEquals("北京市", place.get("city"));
        // The raw fix 39.9074, 116.3913 comes back shifted by about +0.0013 in latitude and
        // +0.0062 in longitude, each checked to within 0.0005.
        assertEquals(39.9087, num(place, "latitude"), 0.0005);
        assertEquals(116.3975, num(place, "longitude"), 0.0005);
        double lat = num(place, "latitude"), lng = num(place, "longitude");
        // An offset of 0.0009° on each axis is inside the 0.001° window, so the stored place is
        // found; 0.0011° in latitude is outside it, so the next line gets null.
        assertEquals("东城区", NaviBridge.instance.findGeofence(lat + 0.0009, lng - 0.0009).get("district"));
        assertNull(NaviBridge.instance.findGeofence(lat + 0.0011, lng));
    }

    /** The option JSON picks the providers (mode 0 network only, 1 GPS only), the offset and the address. */
    @Test
    public void locationOptionJsonDrivesTheClient() {
        // Mode 0 asks only for the network provider, which setup disabled, so the call is refused
        // with error code 13.
        Map refused = (Map) call("50", "{\"locationMode\":0}").answer;
        assertEquals(13, refused.get("errorCode"));
        assertEquals("no location provider is enabled", refused.get("errorInfo"));

        Dart raw = call("50", "{\"locationMode\":1,\"isOffset\":false}");
        fix(39.9074, 116.3913);
        // With isOffset false the raw fix comes back exactly (1e-9) and is tagged WGS84. No
        // isNeedAddress was sent, so no city key is present.
        assertEquals(39.9074, num(raw.answer, "latitude"), 1e-9);
        assertEquals("WGS84", ((Map) raw.answer).get("coordType"));
        assertFalse(((Map) raw.answer).containsKey("city"));
    }

    /** 51 keeps the position; a navigation with no start and no fix sets out from it, and minDistance stops it there. */
    @Test
    public void locationUpdate51IsTheStartOfANavigationWithoutOne() {
        // Code 51 stores a position. GPS is then turned off so that no fix can serve as the start
        // of the navigation.
        assertNull(call("51", "{\"latitude\":39.9087,\"longitude\":116.3975}").error);
        gps.setProviderEnabled("gps", false);
        // No start keys are given, so the start is the stored point. The two points are 0.0002°
        // apart in latitude, about 22 m, which is under the 50 m minDistance, so the call fails
        // and no activity is started.
        Dart near = call("55", "{\"lat\":39.9089,\"lon\":116.3975,\"name\":\"end\",\"minDistance\":50}");
        assertTrue(near.error, near.error.endsWith("目的地已在附近"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void distance52InMetres() {
        Object metres = call("52", "{\"p1\":{\"latitude\":39.908692,\"longitude\":116.397477},"
                + "\"p2\":{\"latitude\":39.918058,\"longitude\":116.397026}}").answer;
        // The points differ by about 0.00937° in latitude and 0.00045° in longitude, roughly 1041
        // m, checked as 1042 ± 2.
        assertEquals(1042, ((Number) metres).doubleValue(), 2);
    }

    /** 53: type 1 is Baidu, 2–6 are already AMap's, anything else is GPS. */
    @Test
    public void conversion53ByCoordinateType() {
        String point = "{\"latitude\":39.9087,\"longitude\":116.3975,\"type\":";
        Object baidu = call("53", point + "1}").answer;
        // For type 1 the shift goes the other way, about −0.0060 in latitude and −0.0064 in
        // longitude.
        assertEquals(39.9087 - 0.0060, num(baidu, "latitude"), 0.0005);
        assertEquals(116.3975 - 0.0064, num(baidu, "longitude"), 0.0005);
        for (int type = 2; type <= 6; type++) {
            assertEquals(116.3975, num(call("53", point + type + "}").answer, "longitude"), 1e-9);
        }
        // Types 0 and 7 fall through to the GPS case and get the same +0.0013 and +0.0062 shift
        // seen for code 50.
        assertEquals(39.9087 + 0.0013, num(call("53", point + "0}").answer, "latitude"), 0.0002);
        assertEquals(116.3975 + 0.0062, num(call("53", point + "7}").answer, "longitude"), 0.0002);
    }

    /** 54: around a point within the radius (nearest first), or in a city; none is an empty list; no place at all is refused. */
    @Test
    public void poiSearch54AroundAPointOrInACity() {
        String around = "{\"keyword\":\"站\",\"latitude\":39.908692,\"longitude\":116.397477,\"radius\":";
        // A 10000 m radius yields two stations, nearest first; a 6000 m radius keeps only one.
        List wide = (List) call("54", around + "10000}").answer;
        assertEquals(List.of("北京南站", "北京西站"), List.of(((Map) wide.get(0)).get("name"), ((Map) wide.get(1)).get("name")));
        assertEquals(1, ((List) call("54", around + "6000}").answer).size());
        List city = (List) call("54", "{\"keyword\":\"站\",\"city\":\"上海市\"}").answer;
        assertEquals("上海虹桥站", ((Map) city.get(0)).get("name"));
        // A search with no match answers an empty list, not an error.
        assertEquals(List.of(), call("54", "{\"keyword\":\"机场\",\"city\":\"北京市\"}").answer);
        // With neither a point nor a city the call is refused with the generic error message.
        assertTrue(call("54", "{\"keyword\":\"站\"}").error.endsWith(app.getString(StringResIds.errorMessage)));
    }

    /**
     * The start and end are 0.0009° apart, about 100 m, which is above minDistance 10, so
     * navigation starts. The call answers naviType 1. The route page is built from the intent that
     * was started, and once the looper idles the first root event carries naviType 2. extra goes
     * in before the closing brace, so it must begin with a comma.
     */
    CytanixAMapActivity navigate(String extra) {
        Dart started = call("55", "{\"startLat\":39.9087,\"startLon\":116.3975,\"startName\":\"s\",\"lat\":39.9096,\"lon\":116.3975,"
                + "\"name\":\"e\",\"minDistance\":10,\"autoMode\":true,\"naviMode\":1,\"indoorId\":\"end\"" + extra + "}");
        assertEquals(1, JSON.parseObject((String) started.answer).getIntValue("naviType"));
        Intent page = shadowOf(app).getNextStartedActivity();
        CytanixAMapActivity activity = Robolectric.buildActivity(CytanixAMapActivity.class, page).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, JSON.parseObject((String) root.events.get(0)).getIntValue("naviType"));
        return activity;
    }

    /**
     * Sends a complete Back press, key down followed by key up.
     */
    static void back(Activity page) {
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** 55: route page, emulated drive to the end, end TTS, then the end page; Back walks its history, then leaves. */
    @Test
    public void routeNavigation55EndsOnTheEndPage() {
        CytanixAMapActivity page = navigate(",\"indoorUrl\":\"https://example.com/end\"");
        // Four seconds of emulated driving give the end event naviType 4. The page stays open and
        // naviEnded stays false until two more seconds pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(4, JSON.parseObject((String) root.events.get(1)).getIntValue("naviType"));
        assertFalse(page.isFinishing());
        assertFalse(page.naviEnded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(page.naviEnded);
        assertEquals(View.VISIBLE, page.naviPage.getWebView().getVisibility());

        // The view returned by getWebView is a ViewGroup; the WebView whose shadow records loads
        // and back calls is its first child.
        ShadowWebView web = Shadow.extract(((ViewGroup) page.naviPage.getWebView()).getChildAt(0));
        assertEquals("https://example.com/end", web.getLastLoadedUrl());
        // With two history entries the first Back goes back inside the page (one goBack). The
        // second Back finishes the activity.
        web.pushEntryToHistory("https://example.com/end");
        web.pushEntryToHistory("https://example.com/next");
        back(page);
        assertFalse(page.isFinishing());
        assertEquals(1, web.getGoBackInvocations());
        back(page);
        assertTrue(page.isFinishing());
    }

    /** "stopNavi" from the token provider ends a navigation with the arrival answer; the route page hands on its results. */
    @Test
    public void theRoutePageForwardsResultsAndStopNaviEndsIt() {
        CytanixAMapActivity page = navigate("");
        ShadowActivity shadow = shadowOf(page);

        // Code 56 on the route page opens a page for a result, with the URL in extra "a".
        // Returning RESULT_OK makes the last root event report opened false.
        Dart opened = call("56", "{\"content\":\"https://example.com/indoor\"}");
        assertEquals(Boolean.TRUE, ((Map) opened.answer).get("opened"));
        Intent web = shadow.getNextStartedActivityForResult().intent;
        assertEquals("https://example.com/indoor", web.getStringExtra("a"));
        shadow.receiveResult(web, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.FALSE, ((Map) root.events.get(root.events.size() - 1)).get("opened"));

        // Denying fine location makes code 50 ask for permission through the route page. Feeding
        // PERMISSION_DENIED back fails the pending call with the permissionDenied text.
        shadowOf(app).denyPermissions("android.permission.ACCESS_FINE_LOCATION");
        Dart located = call("50", "{}");
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        page.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(located.error.endsWith(app.getString(StringResIds.permissionDenied)));

        // The token provider answers null for "stopNavi". It sends naviType 4 and finishes the
        // route page.
        assertNull(WebEngineManager.getInstance().provideToken(true, "stopNavi"));
        assertEquals(4, JSON.parseObject((String) root.events.get(root.events.size() - 1)).getIntValue("naviType"));
        assertTrue(page.isFinishing());
    }

    /** 56/57: the indoor map opens its page and reports whether the BLE scan has it running. */
    @Test
    public void mapSdk56OpensAnd57ReportsTheScanState() {
        // After "init", code 57 reports initialized true; after "destroy" it reports false.
        WebEngineManager.getInstance().notifyUpdate(false, "init");
        Map status = (Map) call("57", null).answer;
        assertEquals(Boolean.TRUE, status.get("initialized"));
        WebEngineManager.getInstance().notifyUpdate(false, "destroy");
        assertEquals(Boolean.FALSE, ((Map) call("57", null).answer).get("initialized"));

        // From the host, code 56 answers the URL and starts an activity for a result. Without
        // content it is refused with the generic error message.
        Map opened = (Map) call("56", "{\"content\":\"https://example.com/indoor\"}").answer;
        assertEquals("https://example.com/indoor", opened.get("url"));
        assertNotNull(shadowOf(host).getNextStartedActivityForResult());
        assertTrue(call("56", "{}").error.endsWith(app.getString(StringResIds.errorMessage)));
    }
}
