/*
 * Drives the BLE features end to end from the Dart side. setUp starts SplashActivity, follows its
 * next intent into ZkFlutterActivity, and subscribes the root sink to the event channel. Each test
 * then invokes methods on the main channel by name or by numeric code and checks what comes back.
 * Robolectric's shadows of the adapter, scanner, GATT links and sensors produce the input, and
 * Later makes GATT answers asynchronous. Every call idles the main looper so posted answers land
 * before it returns. tearDown stops both scan managers and both GATT helpers, whose singletons
 * outlive each test.
 */
package app.bluetooth;

import static android.Manifest.permission.*;
import static android.bluetooth.BluetoothGattCharacteristic.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.*;
import android.os.Handler;
import android.os.Looper;

import app.light.base.BaseStringIds;
import callback.BoolCallback;
import callback.ResultCallback;
import callback.ResultListener;
import channel.ChannelStringIds;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.FlutterChannelManager;
import com.zk.app.api.WebEngineManager;
import com.zk.app.park.SplashActivity;
import com.zk.app.park.ZkFlutterActivity;
import io.cytanix.loader.AppContext;
import io.cytanix.navi.BleScanManager;
import io.cytanix.navi.BluetoothHelper;
import io.cytanix.navi.StringResIds;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import java.lang.reflect.Method;
import java.util.*;

/** J4: BLE from the Dart side through park/ZkFlutterActivity's main channel; Robolectric's shadows play the radio. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {
    /**
     * MAC lacks its last hex digit so tests can append one: MAC + 2 gives AA:BB:CC:00:00:02. SVC
     * and CHR name the served service and characteristic; SHORT_SVC is only advertised.
     */
    static final String SVC = "0000fff0-0000-1000-8000-00805f9b34fb", CHR = "0000fff1-0000-1000-8000-00805f9b34fb",
            SHORT_SVC = "0000fdd0-0000-1000-8000-00805f9b34fb", LOCK_ID = "1122334455667788", MAC = "AA:BB:CC:00:00:0";
    /**
     * What a call's answer holds when it succeeds with a null result: one success carrying null.
     */
    static final List<Object> OK = Collections.singletonList(null);
    // Scan records: flags, then manufacturer data of company 0xFDDF (bytes df fd) laid out per device kind.
    static final String LIGHT = "020106" + "16ffdffd" + "08013412050a" + "000000000000" + "0102" + "0000000000",
            PARK = "020106" + "10ffdffd" + "0000000000" + "a1b2c3d4e5f6" + "0105",
            LOCK = "020106" + "10ffdffd" + "00000000" + LOCK_ID + "00", MBM03 = "020106" + "0affdffd" + "00000000000000";

    /** Plays the Dart side: a call's answer or a stream's events. */
    static final class Dart implements MethodChannel.Result, EventChannel.EventSink {
        /**
         * Every answer or event in arrival order; an error keeps only its details, prefixed with
         * error:.
         */
        final List<Object> got = new ArrayList<>();
        @Override public void success(Object result) { got.add(result); }
        @Override public void error(String code, String message, Object details) { got.add("error:" + details); }
        /**
         * Not-implemented and end-of-stream are ignored, so they leave no trace in got.
         */
        @Override public void notImplemented() { }
        @Override public void endOfStream() { }

        List<String> from() {
            List<String> names = new ArrayList<>();
            // Entries that are not JSON give a null name instead of throwing.
            for (Object o : got) names.add(json(o).getString("from"));
            return names;
        }

        JSONObject event(String from) {
            // Returns the first entry with that name; if none exists, indexOf gives -1, get
            // throws, and the test fails.
            return json(got.get(from().indexOf(from)));
        }
    }

    /** Hands the GATT shadow's answers to the app later, on the main looper, as a radio does, with status as their status. */
    static final class Later extends BluetoothGattCallback {
        /**
         * Static, so one assignment governs every wrapped link. Tests set GATT_FAILURE to make
         * characteristic reads and writes and descriptor writes fail, while connection and
         * discovery keep the shadow's own status.
         */
        static int status;
        final BluetoothGattCallback app;
        /**
         * Answers posted here wait for the next idle(), so they arrive after the request has
         * returned.
         */
        final Handler main = new Handler(Looper.getMainLooper());
        Later(BluetoothGattCallback app) { this.app = app; }
        @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { main.post(() -> app.onConnectionStateChange(g, s, n)); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { main.post(() -> app.onServicesDiscovered(g, s)); }
        /**
         * The shadow's s is replaced with status; the same holds for the two write callbacks
         * below.
         */
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { main.post(() -> app.onCharacteristicRead(g, c, status)); }
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) { main.post(() -> app.onCharacteristicWrite(g, c, status)); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { main.post(() -> app.onDescriptorWrite(g, d, status)); }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final Dart root = new Dart();
    ActivityController<ZkFlutterActivity> controller;
    DartExecutor dart;
    BluetoothAdapter adapter;

    @Before
    public void setUp() {
        // Grants every permission the code might check, including the newer Bluetooth and media
        // ones, so the default path succeeds; individual tests deny specific ones.
        shadowOf(app).grantPermissions(BLUETOOTH, BLUETOOTH_ADMIN, ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, BLUETOOTH_SCAN,
                BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO, READ_MEDIA_VISUAL_USER_SELECTED);
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Reset because the field is static and an earlier test may have left it failing.
        Later.status = BluetoothGatt.GATT_SUCCESS;
        // The channel manager is a singleton, so the previous test's stream is dropped before the
        // new activity subscribes.
        FlutterChannelManager.getInstance().disposeStream();
        // ZkFlutterActivity is built from the intent SplashActivity started, so it receives
        // whatever extras the splash screen sets.
        Intent next = shadowOf(Robolectric.setupActivity(SplashActivity.class)).getNextStartedActivity();
        controller = Robolectric.buildActivity(ZkFlutterActivity.class, next).setup();
        dart = controller.get().getFlutterEngine().getDartExecutor();
        // Subscribing before any call lets the first events reach root.
        assertTrue(dart.listenFromDart(app.getString(ChannelStringIds.channel_event_root), null, root));
    }

    @After
    public void tearDown() {
        // Scans stop before the GATT helpers disconnect and before the activity is destroyed; the
        // no-op callbacks ignore the results.
        BluetoothBridge.instance.stop(true, (s, k, o) -> { });
        BleScanManager.instance.stopScan(true, (s, k, o) -> { });
        BleHelper.getInstance().disconnect();
        BluetoothHelper.getInstance().disconnectGatt();
        controller.pause().stop().destroy();
    }

    Dart call(String method, Object... keyValues) {
        Map<String, Object> args = new HashMap<>();
        // Arguments come as alternating keys and values, so call(m, "serial", "s1") sends {serial:
        // s1}; an odd count throws.
        for (int i = 0; i < keyValues.length; i += 2) args.put((String) keyValues[i], keyValues[i + 1]);
        Dart answer = new Dart();
        dart.invokeFromDart(app.getString(ChannelStringIds.channel_method), method, args, answer);
        // Idling delivers posted answers, including GATT results posted through Later, before the
        // call returns.
        idle();
        return answer;
    }

    static Object[] at(String lightId, String... value) {
        // Example: at(MAC + 2, "0aff") gives lightId, serviceId, characterId and value entries;
        // only the first value is used.
        List<Object> args = new ArrayList<>(List.of("lightId", lightId, "serviceId", SVC, "characterId", CHR));
        if (value.length > 0) args.addAll(List.of("value", value[0]));
        return args.toArray();
    }

    static void idle() {
        // Runs every due task posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    Set<ScanCallback> scans() {
        // A live scan keeps its callback registered, so the size of the set counts the running
        // scans.
        return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks();
    }

    BluetoothDevice hear(String mac, String name, String record) {
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The hex record becomes bytes and then a parsed scan record; every registered callback
        // gets it with RSSI -60.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(HexFormat.of().parseHex(record)), -60, 0);
        for (ScanCallback callback : scans()) callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        idle();
        return device;
    }

    /** The device answers a GATT link with one service holding one characteristic (with its CCC descriptor). */
    static BluetoothGattCharacteristic serve(BluetoothDevice device, int properties) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(SVC), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic chr = new BluetoothGattCharacteristic(UUID.fromString(CHR), properties, 0);
        // Every served characteristic carries a CCC descriptor, so enabling notifications or
        // indications has something to write.
        chr.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
        service.addCharacteristic(chr);
        // The interceptor runs on each connection attempt, so every new link gets the service,
        // permission to notify, and a Later wrapper. Without the connect call no link would come
        // up.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(chr);
            shadowOf(gatt).setGattCallback(new Later(shadowOf(gatt).getGattCallback()));
            gatt.connect();
        });
        return chr;
    }

    static ShadowBluetoothGatt link(BluetoothDevice device) {
        List<BluetoothGatt> links = shadowOf(device).getBluetoothGatts();
        // Returns the latest link; earlier closed ones stay in the device's list.
        return shadowOf(links.get(links.size() - 1));
    }

    /** Events come as JSON text, or as maps (a JSONObject through the codec). */
    static JSONObject json(Object o) {
        if (o instanceof Map) return new JSONObject((Map<String, Object>) o);
        // Any other value gives an empty object, so its from name is null.
        return o instanceof String && ((String) o).startsWith("{") ? JSON.parseObject((String) o) : new JSONObject();
    }

    /** Waits for the 300 ms timer to send an event. */
    static void waitFor(Dart sink, String from) throws InterruptedException {
        // Up to 40 rounds of 50 ms, about two seconds, idling between sleeps so events the timer
        // posts get delivered.
        for (int i = 0; i < 40 && !sink.from().contains(from); i++, idle()) Thread.sleep(50);
        assertTrue(sink.from().contains(from));
    }

    @Test
    public void startScanAnswersTrueOrTellsWhatIsMissing() {
        // A successful start answers OK and registers exactly one scan.
        assertEquals(OK, call("startScan").got);
        assertEquals(1, scans().size());
        call("stopScan");

        shadowOf(adapter).setEnabled(false);
        // With the adapter off, startScan asks to enable Bluetooth and does not answer until that
        // request returns.
        Dart off = call("startScan");
        ShadowActivity host = shadowOf(controller.get());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.peekNextStartedActivityForResult().intent.getAction());
        // Cancelling the enable request, under the same request code, turns into a failure.
        controller.get().onActivityResult(host.getNextStartedActivityForResult().requestCode, Activity.RESULT_CANCELED, null);
        idle();
        // The error details are a fixed text compared literally.
        assertEquals(List.of("error:\u8bf7\u5148\u6253\u5f00\u84dd\u7259"), off.got);

        shadowOf(adapter).setEnabled(true);
        // With location refused, startScan asks for permissions and answers only after the result
        // comes back.
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION);
        Dart refused = call("startScan");
        ShadowActivity.PermissionsRequest asked = host.getLastRequestedPermission();
        controller.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(List.of("error:" + app.getString(BaseStringIds.noPermissionTip) + "\uff1a\u5b9a\u4f4d"), refused.got);
    }

    /** Each record kind is parsed into its event; the scan stops only once no listener remains. */
    @Test
    public void scanListenersGetTheirStreamAndKeepTheScanRunning() throws Exception {
        Dart listener = call("addScanListener", "serial", "s1");
        // The listener is an open stream, so registering answers nothing yet.
        assertEquals(List.of(), listener.got);
        assertEquals(OK, call("startScan").got);
        hear(MAC + 1, "SmartLock-9", LOCK);
        hear(MAC + 2, "MBM03", MBM03);
        hear(MAC + 3, "pk", PARK);
        hear(MAC + 4, "fjdw", LIGHT);
        // A second LIGHT record, under another name and address, adds no further non-refresh
        // event.
        hear(MAC + 5, "other", LIGHT);
        // Events sent through the listener's own answer are put ahead of the stream's, so one list
        // covers both.
        root.got.addAll(0, listener.got);
        // Refresh events are filtered out because the timer may add them at any moment.
        assertEquals(List.of("lockScan", "MBM03Scan", "parkScan", "lightScan"), root.from().stream().filter(f -> !f.endsWith("Refresh")).toList());
        assertEquals(LOCK_ID, root.event("lockScan").get("address"));
        JSONObject park = root.event("parkScan"), light = root.event("lightScan");
        assertEquals(List.of("A1:B2:C3:D4:E5:F6", "1.5"), List.of(park.get("bindAddress"), park.get("version")));
        // These parsed fields are fixed by the LIGHT record; serverId and openParam arrive as
        // numbers, the others as text.
        assertEquals(List.of("08", "01", 4660, 5, "0a", "1.2"), List.of(light.get("deviceType"), light.get("funcId"),
                light.get("serverId"), light.get("openParam"), light.get("deviceEnv"), light.get("version")));
        // This refresh comes from the 300 ms timer, not from a scan result.
        waitFor(root, "lightScanRefresh");

        // Notifying answers true, pushes the data to the root stream, and stores it in the
        // registry settings under cache_sLocation.
        assertEquals(List.of(true), call("notifyScanListener", "serial", "s1", "data", "d1").got);
        assertTrue(root.got.contains("d1"));
        assertEquals("d1", AppContext.instance.registry.settings.get("cache_sLocation"));
        // stopScan answers success, yet the scan keeps running while listener s1 remains.
        assertEquals(OK, call("stopScan").got);
        assertEquals(1, scans().size());
        root.got.clear();
        assertEquals(List.of(true), call("removeScanListener", "serial", "s1").got);
        // Removal pushes one null event to the root stream.
        assertEquals(OK, root.got);
        // A second removal of the same serial answers false.
        assertEquals(List.of(false), call("removeScanListener", "serial", "s1").got);
        assertEquals(OK, call("stopScan").got);
        // With no listener left, stopScan really ends the scan.
        assertEquals(0, scans().size());
    }

    /** Mode 0: write or read on the scanned device, then the link is closed; one request at a time. */
    @Test
    public void openAndReadLightOnTheScannedDevice() {
        call("addScanListener", "serial", "s1");
        call("startScan");
        // The light is heard first; a lightId never heard is refused below.
        BluetoothDevice device = hear(MAC + 2, "MBM03", MBM03);
        BluetoothGattCharacteristic chr = serve(device, PROPERTY_READ | PROPERTY_WRITE);
        // An address never heard is refused with deviceUnavailableTip.
        assertEquals(List.of("error:" + app.getString(StringResIds.deviceUnavailableTip)),
                call("readLight", at(MAC + 9)).got);

        Dart open = call("openLight", at(MAC + 2, "0aff"));
        // The answer echoes the bytes written: hex 0aff gives 0x0a and 0xff, and 0xff as a signed
        // byte is -1.
        assertArrayEquals(new byte[]{0x0a, -1}, (byte[]) open.got.get(0));
        assertArrayEquals(new byte[]{0x0a, -1}, link(device).getLatestWrittenBytes());
        // Mode 0 closes the link after a single write or read.
        assertTrue(link(device).isClosed());
        chr.setValue(new byte[]{7});
        assertArrayEquals(new byte[]{7}, (byte[]) call("readLight", at(MAC + 2)).got.get(0));
        assertTrue(link(device).isClosed());

        // An interceptor that never connects leaves the next request pending.
        shadowOf(device).setGattConnectionInterceptor(gatt -> { });
        Dart first = call("readLight", at(MAC + 2));
        assertEquals(List.of("error:" + app.getString(StringResIds.bleBusyTip)),
                call("readLight", at(MAC + 2)).got);
        // The pending request still has no answer, and releasing does not give it one.
        assertEquals(List.of(), first.got);
        // releaseLight answers OK and closes the link that was still connecting.
        assertEquals(OK, call("releaseLight").got);
        assertTrue(link(device).isClosed());
    }

    /** A refused write (modes 0 and 2) or read, and a characteristic the service lacks, are failures (by name and by code). */
    @Test
    public void gattFailuresAreAnsweredAsFailures() {
        // The two rows name the same operations by name and by code: 40 addScanListener, 43
        // startScan, 45 openLight, 49 readLight, 401 notifyValue, 402 lockCommand. Both rows run
        // in one test, so the second row starts from the state the first left.
        for (String[] op : new String[][]{{"addScanListener", "startScan", "openLight", "readLight", "notifyValue", "lockCommand"},
                {"40", "43", "45", "49", "401", "402"}}) {
            call(op[0], "serial", "s1");
            call(op[1]);
            BluetoothDevice light = hear(MAC + 2, "MBM03", MBM03), lock = hear(MAC + 1, "SmartLock-9", LOCK);
            serve(light, PROPERTY_READ | PROPERTY_WRITE);
            // From here every characteristic read, characteristic write and descriptor write
            // reports failure, while connecting and discovery still succeed.
            Later.status = BluetoothGatt.GATT_FAILURE;
            String refused = "error:" + app.getString(StringResIds.requestFailedTip);
            assertEquals(List.of(refused), call(op[2], at(MAC + 2, "01")).got);
            assertEquals(List.of(refused), call(op[3], at(MAC + 2)).got);
            serve(lock, PROPERTY_NOTIFY | PROPERTY_WRITE);
            // The lock is addressed by LOCK_ID, the address its scan event carries, not by its
            // MAC.
            assertEquals(List.of(refused), call(op[5], at(LOCK_ID, "01")).got);
            Later.status = BluetoothGatt.GATT_SUCCESS;
            // Asking for characteristic SVC, which the service does not hold, fails with
            // serviceMissingTip.
            assertEquals(List.of("error:" + app.getString(StringResIds.serviceMissingTip)),
                    call(op[4], "lightId", LOCK_ID, "serviceId", SVC, "characterId", SVC).got);
        }
    }

    /** A request for another device closes the kept link and opens its own; release closes a link still connecting. */
    @Test
    public void eachRequestRunsOnItsOwnDevicesLink() {
        // releaseLight is code 46; the other codes match the previous test's rows.
        for (String[] op : new String[][]{{"addScanListener", "startScan", "notifyValue", "openLight", "releaseLight"}, {"40", "43", "401", "45", "46"}}) {
            call(op[0], "serial", "s1");
            call(op[1]);
            BluetoothDevice lock = hear(MAC + 1, "SmartLock-9", LOCK), light = hear(MAC + 2, "MBM03", MBM03);
            serve(lock, PROPERTY_NOTIFY);
            serve(light, PROPERTY_WRITE);
            // notifyValue on the lock answers OK and keeps its link open.
            assertEquals(OK, call(op[2], at(LOCK_ID)).got);
            assertArrayEquals(new byte[]{2}, (byte[]) call(op[3], at(MAC + 2, "02")).got.get(0));
            // Opening the light closed the lock's kept link.
            assertTrue(link(lock).isClosed());
            assertArrayEquals(new byte[]{2}, link(light).getLatestWrittenBytes());

            shadowOf(lock).setGattConnectionInterceptor(gatt -> { });
            // With the lock no longer connecting, notifyValue stays unanswered.
            assertEquals(List.of(), call(op[2], at(LOCK_ID)).got);
            assertEquals(OK, call(op[4]).got);
            assertTrue(link(lock).isClosed());
        }
    }

    /** Starting a listener's scan again stops its earlier one; stopping one listener leaves the other's scan stoppable. */
    @Test
    public void eachListenerStopsItsOwnScan() {
        // Two distinct listeners; the callbacks fail the test on any unsuccessful start or stop.
        ResultListener a = o -> { }, b = o -> { };
        BoolCallback started = (ok, o) -> assertTrue(ok);
        ResultCallback stopped = (ok, k, o) -> assertTrue(ok);
        BleHelper.getInstance().startScan(a, started, false);
        // Starting again for the same listener stops its earlier scan, so each helper runs one
        // scan.
        BleHelper.getInstance().startScan(a, started, false);
        BluetoothHelper.getInstance().startBleScanWithPermission(b, started, false);
        BluetoothHelper.getInstance().startBleScanWithPermission(b, started, false);
        idle();
        // One scan per helper, so two in total.
        assertEquals(2, scans().size());
        BleHelper.getInstance().startScan(b, started, false);
        BluetoothHelper.getInstance().startBleScanWithPermission(a, started, false);
        idle();
        BleHelper.getInstance().stopScan(a, stopped);
        BleHelper.getInstance().stopScan(b, stopped);
        BluetoothHelper.getInstance().stopBleScan(b, stopped);
        BluetoothHelper.getInstance().stopBleScan(a, stopped);
        idle();
        // Once each listener has stopped on each helper, no scan remains.
        assertEquals(0, scans().size());
    }

    /** Mode 1 turns indications on (indicate-only characteristic); mode 2 writes on the kept link, answered by a notification. */
    @Test
    public void notifyValueThenLockCommandOnTheKeptLink() {
        call("addScanListener", "serial", "s1");
        call("startScan");
        BluetoothDevice lock = hear(MAC + 1, "SmartLock-9", LOCK);
        // The characteristic is indicate-only, so enabling must write the indication value rather
        // than the notification one.
        BluetoothGattCharacteristic chr = serve(lock, PROPERTY_INDICATE | PROPERTY_WRITE);
        BluetoothGattDescriptor label = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0);
        // A second descriptor checks that only the CCC descriptor is written.
        chr.addDescriptor(label);
        assertEquals(OK, call("notifyValue", at(LOCK_ID)).got);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, link(lock).getLatestWrittenBytes());
        assertNull(label.getValue());

        Dart command = call("lockCommand", at(LOCK_ID, "01"));
        assertArrayEquals(new byte[]{1}, link(lock).getLatestWrittenBytes());
        // The command is written but not answered until the device notifies.
        assertEquals(List.of(), command.got);
        chr.setValue(new byte[]{0x55});
        ((Later) link(lock).getGattCallback()).app.onCharacteristicChanged(shadowOf(lock).getBluetoothGatts().get(0), chr, new byte[]{0x55});
        idle();
        // The answer carries the notified bytes.
        assertArrayEquals(new byte[]{0x55}, (byte[]) command.got.get(0));

        assertEquals(OK, call("releaseLight").got);
        assertTrue(link(lock).isClosed());
    }

    /** Manufacturer 0xFDDF data: 01 + userId as a little-endian long (0 when it does not parse). */
    @Test
    public void broadcastLightAdvertisesTheUserId() throws Exception {
        // One broadcast produces exactly one advertisement request.
        assertEquals(OK, call("broadcastLight", "serviceId", SHORT_SVC, "userId", "258").got);
        assertEquals(1, shadowOf(adapter.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());
        // encodePayload is private, so the test reaches it through reflection.
        Method payload = BleHelper.class.getDeclaredMethod("encodePayload", String.class);
        payload.setAccessible(true);
        // Worked example: 258 is 0x0102, so the little-endian bytes 02 01 follow the leading 01,
        // then six zeros, nine bytes in all.
        assertArrayEquals(new byte[]{1, 2, 1, 0, 0, 0, 0, 0, 0}, (byte[]) payload.invoke(BleHelper.getInstance(), "258"));
        // Text that is not a number encodes as user id 0.
        assertArrayEquals(new byte[]{1, 0, 0, 0, 0, 0, 0, 0, 0}, (byte[]) payload.invoke(BleHelper.getInstance(), "abc"));
    }

    /** Location listeners (by name and by code): register, locationScan and refresh messages; sensor readings as r-d / r-e. */
    @Test
    public void locationListenerGetsSensorStreams() throws Exception {
        SensorManager sensors = app.getSystemService(SensorManager.class);
        Sensor linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION), accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER),
                mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // The three sensors must exist before listeners register, so both helpers can subscribe to
        // them.
        for (Sensor sensor : List.of(linear, accel, mag)) shadowOf(sensors).addSensor(sensor);
        // Passing naviId makes this a location listener, announced by a locationScanRegister event
        // carrying that id.
        Dart listener = call("addScanListener", "serial", "n1", "naviId", "N1");
        assertEquals("N1", root.event("locationScanRegister").get("naviId"));
        call("startScan");
        // A second location listener, added by code, so both helpers run.
        call("40", "serial", "n2", "naviId", "N2");
        call("43");
        hear(MAC + 4, "fjdw", LIGHT);
        // A location event carries the device's MAC, unlike the lock's parsed address.
        assertEquals(MAC + 4, root.event("locationScan").get("address"));
        // Sensors start with no sample lists; the next 300 ms tick gives fresh ones and sends the refresh.
        for (int i = 0; i < 40 && (BleHelper.getInstance().magValues == null || BluetoothHelper.getInstance().magnetSamples == null); i++) Thread.sleep(50);
        // Both timers are cancelled so no later tick replaces the sample lists during the
        // readings.
        BluetoothBridge.instance.timer.cancel();
        BleScanManager.instance.timer.cancel();
        // The refresh posted by the last tick before cancelling still arrives.
        waitFor(root, "locationScanRefresh");

        // The platform hands every reading in one reused event.
        SensorEvent reading = SensorEventBuilder.newBuilder(linear, new float[]{1, 2, 3}).build();
        shadowOf(sensors).sendSensorEventToListeners(reading);
        // The values are overwritten in place and sent again, so the helpers must copy each
        // reading. The averages are (1+3)/2, (2+4)/2 and (3+5)/2, that is 2, 3, 4; kept references
        // would read 3, 4, 5 twice.
        System.arraycopy(new float[]{3, 4, 5}, 0, reading.values, 0, 3);
        shadowOf(sensors).sendSensorEventToListeners(reading);
        assertArrayEquals(new float[]{2, 3, 4}, BluetoothBridge.instance.averageVectors(BleHelper.getInstance().linearAccelValues), 0);
        assertArrayEquals(new float[]{2, 3, 4}, BleScanManager.averageVectors(null, BluetoothHelper.getInstance().linearAccelSamples), 0);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[]{0, 0, 9.8f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[]{0, 20, -40}).build());
        idle();
        root.got.addAll(0, listener.got);
        // The first linear reading reaches the stream as r-d text.
        assertEquals("[1.0,2.0,3.0]", root.event("scan").getString("r-d"));
        // The first event with r-e holds nine numbers.
        assertEquals(9, root.got.stream().map(BleTest::json).filter(j -> j.containsKey("r-e")).findFirst().get().getJSONArray("r-e").size());
    }

    /** The numeric codes reach io.cytanix.navi's handler through NativeBridge's table. */
    @Test
    public void theSameOperationsByCode() {
        // Code 40 adds a listener whose stream events are checked together with root's.
        Dart listener = call("40", "serial", "s2");
        assertEquals(OK, call("43").got);
        BluetoothDevice lock = hear(MAC + 1, "SmartLock-9", LOCK);
        listener.got.addAll(root.got);
        assertTrue(listener.from().contains("lockScan"));
        // Code 42 notifies a listener and answers true, as notifyScanListener does.
        assertEquals(List.of(true), call("42", "serial", "s2", "data", "d2").got);
        serve(lock, PROPERTY_INDICATE).addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0));
        // Code 401 enables indications, as notifyValue does.
        assertEquals(OK, call("401", at(LOCK_ID)).got);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, link(lock).getLatestWrittenBytes());
        // Code 47 broadcasts.
        assertEquals(OK, call("47", "serviceId", SHORT_SVC, "userId", "1").got);
        // Code 41 removes the listener and code 44 stops the scan, which then really ends.
        assertEquals(List.of(true), call("41", "serial", "s2").got);
        assertEquals(OK, call("44").got);
        assertEquals(0, scans().size());
    }

    /** With no beacon for 90 s the timer stops the scan and starts it again. */
    @Test
    public void aScanSilentFor90SecondsIsRestarted() throws Exception {
        call("startScan");
        Set<ScanCallback> first = scans();
        // Zero makes the scan look silent for longer than 90 s, so the next tick restarts it and
        // stamps lastSeenTime again.
        BluetoothBridge.instance.lastSeenTime = 0;
        for (int i = 0; i < 40 && BluetoothBridge.instance.lastSeenTime == 0; i++) Thread.sleep(50);
        // A short grace period for the restarted scan to register.
        Thread.sleep(100);
        assertEquals(1, scans().size());
        // One scan runs, but under a different callback set.
        assertNotEquals(first, scans());
    }

    @Test
    public void postMetaResultEchoesOrAnswersUserSessions() {
        // fromType 2 echoes the result back as the answer.
        assertEquals(List.of("r"), call("postMetaResult", "fromType", 2, "success", true, "result", "r").got);
        List<Object> session = new ArrayList<>();
        // A session keyed by a JSON object holding its id.
        WebEngineManager.getInstance().userSessions.put(new JSONObject(Map.of("id", (Object) "u1")), (s, k, o) -> session.add(o));
        // fromType 3 with a matching id hands the result to that session's callback and answers
        // the caller OK.
        assertEquals(OK, call("postMetaResult", "fromType", 3, "id", "u1", "success", true, "result", Map.of("a", 1)).got);
        assertEquals(1, ((JSONObject) session.get(0)).getIntValue("a"));
        // The answered session is removed.
        assertTrue(WebEngineManager.getInstance().userSessions.isEmpty());
    }
}
