/*
 * Robolectric tests for the map platform view. Each test creates a view through the engine's
 * PlatformViewRegistry, lays it out at 400x400, and listens on that view's event channel, whose
 * name is the prefix plus the view id. It then calls numbered methods on the tagged method channel
 * for that id and idles the main looper so replies and events are captured. Assertions read the
 * AMap, UI settings, markers and ids exposed by the MapPlugin behind the view's controller. Timed
 * behaviour, such as mode 0's delayed address lookup, is driven by advancing the looper clock with
 * later().
 */
package app.map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import app.bluetooth.MapViewFactory;
import app.light.base.StringResIds;
import app.location.MapPlugin;
import app.location.StringResources;

import callback.ResultCallback;
import channel.ChannelStringIds;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.amap.api.maps.AMap;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.PolylineOptions;
import com.zk.app.api.FlutterChannelManager;
import com.zk.app.api.WebEngineManager;
import com.zk.app.park.SplashActivity;
import com.zk.app.park.ZkFlutterActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** J6: the map platform view, its calls 64–70, its camera and marker events, and its disposal. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    /** Plays the Dart side of one call or one view's stream. */
    static final class Dart implements MethodChannel.Result, EventChannel.EventSink {
        /**
         * Unlike the location stub, error keeps only the details, and notImplemented is recorded
         * as the string "notImplemented" so that a call on a channel with no handler can be
         * asserted. ended records endOfStream.
         */
        final List<Object> events = new ArrayList<>();
        Object answer;
        Object error;
        boolean ended;

        @Override public void success(Object result) { answer = result; events.add(result); }
        @Override public void error(String code, String message, Object details) { error = details; }
        @Override public void notImplemented() { error = "notImplemented"; }
        @Override public void endOfStream() { ended = true; }

        /**
         * Casts the newest event to a Map; it throws if no event has arrived.
         */
        Map last() { return (Map) events.get(events.size() - 1); }
    }

    ZkFlutterActivity host;
    DartExecutor dart;
    /**
     * Used both to create views and, in the disposal test, to destroy them.
     */
    PlatformViewRegistry views;

    @Before
    public void startHost() {
        FlutterChannelManager.getInstance().disposeStream();
        Intent next = shadowOf(Robolectric.setupActivity(SplashActivity.class)).getNextStartedActivity();
        host = Robolectric.buildActivity(ZkFlutterActivity.class, next).setup().get();
        dart = host.getFlutterEngine().getDartExecutor();
        views = host.getFlutterEngine().getPlatformViewsController().getRegistry();
    }

    /** Dart makes view id from JSON args and listens on its stream; the view is laid out 400x400. */
    MapPlugin open(int id, String args, Dart stream) {
        // The args are parsed into creation params and handed to the registry under the map view
        // type. The result is cast to MapViewFactory to reach its controller.
        MapViewFactory view = (MapViewFactory) views.createView(host.getString(ChannelStringIds.channel_view_map), id, parse(args));
        layout(view.getView(), 400);
        // Asserting the listen result checks that a stream channel exists for this id.
        assertTrue(dart.listenFromDart(host.getString(ChannelStringIds.channel_event_prefix) + id, null, stream));
        return view.mapController.plugin;
    }

    /**
     * Measures with EXACTLY specs so the view takes the given size. A size of 0 is used to make
     * the screenshot fail.
     */
    static void layout(View view, int size) {
        int spec = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, size, size);
    }

    Dart call(int id, String code, String args) {
        Dart result = new Dart();
        // Appending the id routes the call to that one view's handler.
        dart.invokeFromDart(host.getString(ChannelStringIds.channel_method_tagged) + id, code, args == null ? null : parse(args), result);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Dart's numbers: doubles, not BigDecimal. */
    static Object parse(String json) {
        // fastjson's default features also accept the unquoted keys and single-quoted strings the
        // test JSON uses.
        return JSON.parse(json, JSON.DEFAULT_PARSER_FEATURE & ~Feature.UseBigDecimal.mask);
    }

    static void later(long ms) {
        // Advances the looper clock by ms and runs every task that comes due within that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void theViewIsMadeWithTheDartOptionsAndAnswersItsCentre() {
        MapPlugin map = open(1, "{mode:1,logoPosition:2,mapType:2,showIndoorMap:true,compassEnabled:true,scaleControlsEnabled:true,"
                + "rotateGesturesEnabled:true,camera:{target:{latitude:31.24,longitude:121.49},zoom:15,tilt:30,bearing:90}}", new Dart());
        assertNotNull(map.textureMapView.getParent());
        CameraPosition camera = map.aMap.getCameraPosition();
        assertEquals(List.of(15f, 30f, 90f), List.of(camera.zoom, camera.tilt, camera.bearing));
        UiSettings ui = map.aMap.getUiSettings();
        assertEquals(2, ui.logoPosition);
        assertTrue(ui.compass && ui.scaleControls && ui.rotateGestures);
        // Gestures and controls not named in the options come out disabled.
        assertFalse(ui.zoomControls || ui.scrollGestures || ui.zoomGestures || ui.tiltGestures);
        assertTrue(map.aMap.indoorMap);
        // Code 65 answers the camera target as a latitude/longitude map.
        assertEquals(Map.of("latitude", 31.24, "longitude", 121.49), call(1, "65", null).answer);
    }

    @Test
    public void updateMapPlacesRectanglesAndMarkersWithAssetIcons() {
        MapPlugin map = open(1, "{mode:1}", new Dart());
        Dart reply = call(1, "64", "{zoom:16,language:'en',showIndoorMap:true,moveCenterByMarker:true,"
                + "rectangleOptionsList:[{latitude:30,longitude:120,width:2000,height:1000,fillColor:-65536}],"
                + "markerOptionsList:[{position:{latitude:30.001,longitude:120.001},icon:'marker.png',visible:true},"
                + "{position:{latitude:30.003,longitude:120.003},visible:true},"
                + "{position:{latitude:30,longitude:120},icon:'marker.png',isFlowMarker:true,visible:true}]}");
        assertNull(reply.error);
        AMap aMap = map.aMap;
        assertEquals(16f, aMap.getCameraPosition().zoom, 0);
        assertEquals("en", aMap.language);
        assertEquals(1, aMap.polygons.size());
        // The test expects the first corner of the rectangle at longitude 119.999.
        assertEquals(119.999, aMap.polygons.get(0).points.get(0).longitude, 1e-9);
        // fillColor −65536 is the signed int form of 0xFFFF0000.
        assertEquals(0xFFFF0000, aMap.polygons.get(0).fillColor);
        // the camera moved to the middle of the two plain markers; the flow marker is kept apart
        assertEquals(30.002, aMap.getCameraPosition().target.latitude, 1e-9);
        List<Marker> onScreen = aMap.getMapScreenMarkers();
        assertEquals(3, onScreen.size());
        // the flow marker is added first, then the plain ones; a 16 px asset icon is enlarged 1.5 times
        assertEquals(24, onScreen.get(1).getOptions().getIcon().getBitmap().getWidth());
        // The second plain marker was sent without an icon key, so it has no icon.
        assertNull(onScreen.get(2).getOptions().getIcon());
        assertEquals(24, map.flowMarker.getOptions().getIcon().getBitmap().getWidth());

        // clearMap alone removes both the polygons and the markers.
        call(1, "64", "{clearMap:true}");
        assertTrue(aMap.polygons.isEmpty() && aMap.getMapScreenMarkers().isEmpty());
    }

    @Test
    public void positionMovesTheCameraTheFlowMarkerFollowsAndTheSettledCameraIsAnEvent() {
        Dart stream = new Dart();
        MapPlugin map = open(1, "{mode:1}", stream);
        // A flow marker is placed first so there is something to follow the camera.
        call(1, "64", "{markerOptionsList:[{position:{latitude:1,longitude:1},isFlowMarker:true,visible:true}]}");
        assertNull(call(1, "66", "{latitude:22.54,longitude:114.05}").error);
        assertEquals(22.54, map.flowMarker.getOptions().getPosition().latitude, 0);
        Map settled = stream.last();
        // The settled-camera event carries the view's mode 1, cameraChange true and the new
        // latitude.
        assertEquals(List.of(1, true, 22.54), List.of(settled.get("mode"), settled.get("cameraChange"), settled.get("latitude")));
        assertEquals(114.05, (double) settled.get("longitude"), 1e-9);
        assertEquals(22.54, ((Map) call(1, "65", null).answer).get("latitude"));
    }

    @Test
    public void myLocationStyleFollowsTheDevice() {
        // The permission and the GPS provider are set up before the view opens.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapPlugin map = open(1, "{mode:1}", new Dart());
        assertNull(call(1, "67", "{myLocationType:2,showMyLocation:true,myLocationIcon:'marker.png',interval:500}").error);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.85);
        fix.setLongitude(2.35);
        // After code 67 turns on my-location, a simulated fix moves the camera to 48.85.
        shadowOf(manager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(48.85, map.aMap.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void uiSettingsAreSetFromTheCall() {
        MapPlugin map = open(1, "{mode:1}", new Dart());
        // Only the listed settings come out true; unlisted ones such as zoom controls and scroll
        // gestures are false.
        call(1, "68", "{isCompassEnabled:true,logoPosition:1,zoomPosition:2,isMyLocationButtonEnabled:true,isTiltGesturesEnabled:true}");
        UiSettings ui = map.aMap.getUiSettings();
        assertTrue(ui.compass && ui.myLocationButton && ui.tiltGestures);
        assertFalse(ui.zoomControls || ui.scrollGestures);
        assertEquals(1, ui.logoPosition);
        assertEquals(2, ui.zoomPosition);
    }

    @Test
    public void aPolylineIsDrawnFromItsPoints() {
        MapPlugin map = open(1, "{mode:1}", new Dart());
        // The key is sent as lineJoIntype. No color is given, and the test expects black,
        // 0xFF000000. Cap type 3 and join type 2 are expected to become the round cap and the
        // round join.
        call(1, "69", "{latLngList:[{latitude:1,longitude:2},{latitude:3,longitude:4}],width:6,isVisible:true,lineCapType:3,lineJoIntype:2}");
        PolylineOptions line = map.aMap.polylines.get(0);
        assertEquals(2, line.points.size());
        assertEquals(4, line.points.get(1).longitude, 0);
        assertEquals(0xFF000000, line.color);
        assertEquals(PolylineOptions.LineCapType.LineCapRound, line.lineCapType);
        assertEquals(PolylineOptions.LineJoinType.LineJoinRound, line.lineJoinType);
    }

    @Test
    public void screenshotIsJpegBytesOrTheRenderFailureText() {
        MapPlugin map = open(1, "{mode:1}", new Dart());
        // A 0x0 view makes code 70 fail with the render-failed text. At 400x400 it answers bytes
        // that start with the JPEG start-of-image marker FF D8.
        layout(map.textureMapView, 0);
        assertEquals(host.getString(StringResources.map_render_failed), call(1, "70", null).error);
        layout(map.textureMapView, 400);
        byte[] jpeg = (byte[]) call(1, "70", null).answer;
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, new byte[]{jpeg[0], jpeg[1]});
    }

    /** The tapped marker's options come back as the JSON Dart sent them with (the round trip). */
    @Test
    public void aTappedMarkerSendsItsOptions() {
        Dart stream = new Dart();
        MapPlugin map = open(1, "{mode:1}", stream);
        call(1, "64", "{moveCenterByMarker:true,markerOptionsList:[{position:{latitude:30.5,longitude:114.3},title:'Gate',snippet:'B2',"
                + "anchorU:0.25,anchorV:0.75,zIndex:3,draggable:true,visible:true,infoWindowOffsetX:4,infoWindowOffsetY:-5,period:7,"
                + "isGps:true,isFlat:true,belowMaskLayer:true}]}");
        // tapMarker returns true when the tap is consumed.
        assertTrue(map.aMap.tapMarker(map.aMap.getMapScreenMarkers().get(0)));
        Map sent = stream.last();
        Map<?, ?> expected = (Map) parse("{latLng:{latitude:30.5,longitude:114.3},title:'Gate',snippet:'B2',anchorU:0.25,anchorV:0.75,"
                + "zIndex:3.0,offsetX:4,offsetY:-5,period:7,isDraggable:true,isVisible:true,isGps:true,isFlat:true,isBelowMaskLayer:true,"
                + "isRotatingMode:false}");
        // Only the expected keys are compared. Several keys are renamed on the way back (position
        // to latLng, draggable to isDraggable, infoWindowOffsetX to offsetX), and zIndex comes
        // back as 3.0.
        expected.forEach((key, value) -> assertEquals(key.toString(), value, sent.get(key)));
    }

    @Test
    public void modeZeroSendsTheAddressAfterOneSecondThenAnswersTheSamePlaceFromItsGeofence() {
        Dart stream = new Dart();
        open(1, "{mode:0}", stream);
        call(1, "66", "{latitude:39.9087,longitude:116.3975}");
        // Mode 0 sends nothing at once; the address event appears only after 1000 ms.
        assertTrue(stream.events.isEmpty());
        later(1000);
        assertEquals("北京市东城区东长安街", stream.last().get("address"));
        assertEquals(true, stream.last().get("cameraChange"));

        // A far move followed at once by a move within 0.001° of the looked-up place yields a
        // second event without waiting. That event carries the stored place's latitude 39.9087,
        // not 39.9088.
        call(1, "66", "{latitude:39.9181,longitude:116.3970}");
        call(1, "66", "{latitude:39.9088,longitude:116.3976}");
        assertEquals(2, stream.events.size());
        assertEquals(39.9087, stream.last().get("latitude"));
    }

    /** Mode 0 waits for the camera to rest: only the last of quick moves is looked up; moves of ≤0.001° are none. */
    @Test
    public void modeZeroLooksUpOnlyTheLastOfQuickMoves() {
        Dart stream = new Dart();
        open(1, "{mode:0}", stream);
        call(1, "66", "{latitude:31.2397,longitude:121.4998}");
        // The second move comes 500 ms after the first, so only the second is looked up after the
        // wait.
        later(500);
        call(1, "66", "{latitude:31.2304,longitude:121.4737}");
        later(1000);
        assertEquals(1, stream.events.size());
        assertEquals(31.2304, stream.last().get("latitude"));
        // A move of 0.0006° and 0.0003° is within 0.001°, so no new event follows.
        call(1, "66", "{latitude:31.2310,longitude:121.4740}");
        later(1000);
        assertEquals(1, stream.events.size());
    }

    @Test
    public void disposingTheViewDestroysTheMapAndReleasesItsChannels() {
        Dart stream = new Dart();
        MapPlugin map = open(1, "{mode:1}", stream);
        AMap aMap = map.aMap;
        String mapId = map.mapId;
        call(1, "69", "{latLngList:[{latitude:1,longitude:2}]}");
        // Disposing ends the stream, clears the polylines and removes the id's method handler, so
        // code 65 gets notImplemented.
        assertTrue(views.disposeView(1));
        assertTrue(stream.ended);
        assertTrue(aMap.polylines.isEmpty());
        assertEquals("notImplemented", call(1, "65", null).error);
        List<Object> replies = new ArrayList<>();
        // A request made to the old map id through the web engine is answered with the
        // notSupported text.
        WebEngineManager.getInstance().sendRequest(mapId, "65", null, (ok, keep, value) -> replies.add(value));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(host.getString(StringResIds.notSupported)), replies);
    }

    @Test
    public void cameraParsingReadsMissingPartsAsZero() {
        MapPlugin map = open(1, "{mode:1}", new Dart());
        // A missing longitude, tilt and bearing read as zero; a null object gives a null camera.
        CameraPosition camera = map.parseCameraPosition(JSON.parseObject("{target:{latitude:12.5},zoom:9}"));
        assertEquals(12.5, camera.target.latitude, 0);
        assertEquals(0, camera.target.longitude, 0);
        assertEquals(9f, camera.zoom, 0);
        assertEquals(0f, camera.tilt + camera.bearing, 0);
        assertNull(map.parseCameraPosition(null));
    }

    /** Each view's handler takes only its own map id; a known code without params is an error, an unknown one is left. */
    @Test
    public void eachMapAnswersOnlyItsOwnId() throws InterruptedException {
        MapPlugin first = open(1, "{mode:1,camera:{target:{latitude:10,longitude:20},zoom:10}}", new Dart());
        Thread.sleep(2); // a map id is its creation millisecond
        MapPlugin second = open(2, "{mode:1,camera:{target:{latitude:30,longitude:40},zoom:10}}", new Dart());
        assertEquals(30.0, ((Map) call(2, "65", null).answer).get("latitude"));
        assertEquals(10.0, ((Map) call(1, "65", null).answer).get("latitude"));

        List<Object> replies = new ArrayList<>();
        ResultCallback keep = (ok, more, value) -> replies.add(value);
        // The handler returns false without replying for another map's id and for the unknown code
        // 71.
        assertFalse(first.jsHandler.handle(second.mapId, 65, null, keep));
        assertFalse(first.jsHandler.handle(first.mapId, 71, null, keep));
        assertTrue(replies.isEmpty());
        // The known code 66 sent without params is taken (true) and answered with the generic
        // error message.
        assertTrue(first.jsHandler.handle(first.mapId, 66, null, keep));
        assertEquals(List.of(host.getString(StringResIds.errorMessage)), replies);
    }
}
