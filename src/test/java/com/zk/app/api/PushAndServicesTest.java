/*
 * Drives the app through Robolectric to check push-token delivery, the loading overlay, cache
 * clearing and mini-program requests. Most tests go through host, which follows the launcher to
 * ZkFlutterActivity and plays the Dart listener on the root event stream, so pushed events land in
 * a recorder's list. Several managers here are singletons whose state outlives a single test, so
 * the helpers reset it first: host disposes the old stream and startedOn clears the saved token.
 * Work posted to the main looper runs only at idle(), so each check on posted work follows an idle
 * call.
 */
package com.zk.app.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.light.base.BaseMethodHandler;
import app.pay.PayManager;
import app.torrilio.bridge.TorriLioManager;

import callback.CacheScope;
import callback.PendingRequest;
import callback.ResultCallback;
import channel.ChannelStringIds;

import com.alibaba.fastjson.JSONObject;
import com.huawei.hms.push.HmsMessageService;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;
import com.zk.app.park.SplashActivity;
import com.zk.app.park.ZKHmsMessageService;
import com.zk.app.park.ZkFlutterActivity;
import com.zk.app.park.ZkMiMessageReceiver;

import io.cytanix.loader.AppContext;
import io.cytanix.loader.MmkvStore;
import io.cytanix.loader.StoreManager;
import io.cytanix.mini.CytanixUniActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/** J9 push registration; J10 loading overlay, cache clear and mini-program. */
@RunWith(RobolectricTestRunner.class)
public class PushAndServicesTest {

    /** The Dart side of a call or of the root stream. */
    static final class Dart implements MethodChannel.Result, EventChannel.EventSink {
        /**
         * Every success value in arrival order; error and notImplemented record nothing, so a
         * failed call leaves this list empty.
         */
        final List<Object> got = new ArrayList<>();
        @Override public void success(Object o) { got.add(o); }
        @Override public void error(String code, String message, Object details) { }
        @Override public void notImplemented() { }
        @Override public void endOfStream() { }
    }

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Runs every task queued on the paused main looper; work the app posts, including from other
     * threads, takes effect only after this.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** ZkFlutterActivity as SplashActivity starts it, with Dart listening on the root stream. */
    static ZkFlutterActivity host(Dart root) {
        FlutterChannelManager.getInstance().disposeStream(); // the stream outlives an earlier test's engine
        // The launcher is fully set up and its next started intent is reused, so the host gets
        // exactly the extras the launcher gives it.
        Intent next = shadowOf(Robolectric.setupActivity(SplashActivity.class)).getNextStartedActivity();
        ZkFlutterActivity host = Robolectric.buildActivity(ZkFlutterActivity.class, next).setup().get();
        // Dart listens before anything more is sent, so events from later pushes reach root.
        host.getFlutterEngine().getDartExecutor().listenFromDart(app().getString(ChannelStringIds.channel_event_root), null, root);
        return host;
    }

    /** from:fromType of each root event that carries a token. */
    static List<String> events(Dart root) {
        List<String> out = new ArrayList<>();
        for (Object e : root.got) {
            // Each event becomes from:fromType, with ":empty" added when fromData is an empty
            // string; fromData is cast to String before isEmpty, so it must be a String. For
            // example {from: appPushReceive, fromType: mi, fromData: "x"} gives
            // "appPushReceive:mi".
            out.add(((Map) e).get("from") + ":" + ((Map) e).get("fromType") + (((String) ((Map) e).get("fromData")).isEmpty() ? ":empty" : ""));
        }
        return out;
    }

    /** The app started from the launcher on a phone of this maker: what "appPushReceive" then answers Dart. */
    static Dart startedOn(String maker) throws Exception {
        AppPushManager.instance.pushData = null; // a token from an earlier test's start
        // The maker is set before host makes the application be built, so the app's start sees
        // this value when it chooses how to register for push.
        ShadowBuild.setManufacturer(maker);
        ZkFlutterActivity host = host(new Dart());
        // Token work may run on this executor; shutting it down and awaiting termination lets that
        // work finish before idle() delivers what it posted. Null means nothing was started on it.
        ExecutorService pool = AppContext.instance.toastHelper.executor;
        if (pool != null) {
            pool.shutdown();
            assertTrue(pool.awaitTermination(5, TimeUnit.SECONDS));
        }
        idle();
        Dart answer = new Dart();
        // Asks for the stored token the way Dart would; answer records what appPushReceive
        // returns.
        host.getFlutterEngine().getDartExecutor().invokeFromDart(app().getString(ChannelStringIds.channel_method), "appPushReceive", null, answer);
        idle();
        return answer;
    }

    /**
     * LazyApplication ON defers creating the application until something first asks for it, which
     * in startedOn comes after the maker is set.
     */
    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void aStartOnXiaomiRegistersPushAndWeChat() throws Exception {
        assertEquals(List.of("appPushReceive:mi"), events(startedOn("Xiaomi")));
        // The same start is expected to have set up the pay manager's wxApi.
        assertNotNull(PayManager.instance.wxApi);
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void aStartOnHuaweiFetchesItsTokenOffTheMainThread() throws Exception {
        // startedOn drains the executor before idling, so a token fetched off the main thread has
        // already been posted when appPushReceive is asked.
        assertEquals(List.of("appPushReceive:huawei"), events(startedOn("HUAWEI")));
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    public void aStartOnAMakerWithoutPushHasNoToken() throws Exception {
        // A maker without push still answers once, with a null value, rather than not answering.
        assertEquals(Collections.singletonList(null), startedOn("Google").got);
    }

    @Test
    public void emptyTokensAreIgnoredAndMiCommandsAndMessagesAreLogged() {
        Dart root = new Dart();
        host(root);
        // An empty token must add no root event: the list below expects just the later t2 event.
        Robolectric.buildService(ZKHmsMessageService.class, new Intent().putExtra(HmsMessageService.EXTRA_TOKEN, "")).create().startCommand(0, 1);
        // A register result with an empty argument list likewise adds no event.
        new ZkMiMessageReceiver().onReceiveRegisterResult(app(), new MiPushCommandMessage("register", 0L, List.of(), null));
        Robolectric.buildService(ZKHmsMessageService.class, new Intent().putExtra(HmsMessageService.EXTRA_TOKEN, "t2")).create().startCommand(0, 2);
        idle();
        assertEquals(List.of("appPushReceive:huawei"), events(root));
        // The single event carries the second token unchanged.
        assertEquals("t2", ((Map) root.got.get(0)).get("fromData"));

        // a debug loader logs to logcat
        AppContext.instance = new AppContext(app(), AppPushManager.instance, "dbg", true, true, 0, null, null, null, null);
        // The replacement AppContext has tag dbg and its debug flags set, so receiver logs go to
        // logcat under tags starting dbg___; the command's reason is the last message logged.
        new ZkMiMessageReceiver().onCommandResult(app(), new MiPushCommandMessage("set-alias", 1L, null, "refused"));
        List<ShadowLog.LogItem> logged = ShadowLog.getLogsForTag("dbg___mi-onCommandResult");
        assertEquals("refused", logged.get(logged.size() - 1).msg);
        // The broadcast is restricted to this package; its arrival is logged as the message's
        // content, topic and alias.
        app().sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE_ARRIVED).setPackage(app().getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, new MiPushMessage("hi", "t", null)));
        idle();
        assertEquals("content=hi, topic=t, alias=null", ShadowLog.getLogsForTag("dbg___mi-onNotificationMessageArrived").get(0).msg);
    }

    @Test
    public void loadingOverlayShowsOnceOverTheTopActivityThroughTheMainThread() throws Exception {
        ZkFlutterActivity top = host(new Dart());
        AppPushManager push = AppPushManager.getInstance();
        // report runs off the main thread, so the overlay must not exist until the main looper
        // runs what it posted.
        Thread show = new Thread(() -> AppContextUtil.getInstance().report("wait"));
        show.start();
        show.join();
        assertNull(push.loadingView);
        idle();
        View overlay = push.loadingView;
        // A second report while showing keeps the same view, so the overlay is built once.
        AppContextUtil.getInstance().report("again");
        assertSame(overlay, push.loadingView);
        // The overlay belongs to the top activity, here the host, and is attached to a parent.
        assertSame(top, overlay.getContext());
        assertNotNull(overlay.getParent());
        ArrayList<View> texts = new ArrayList<>();
        // Exactly one view carries the first message's text.
        overlay.findViewsWithText(texts, "wait", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, texts.size());

        // Hiding from a background thread is posted too: the overlay stays attached until idle().
        Thread hide = new Thread(() -> AppContextUtil.getInstance().stopService());
        hide.start();
        hide.join();
        assertNotNull(overlay.getParent());
        idle();
        assertNull(overlay.getParent());
        assertFalse(push.showing);
    }

    /**
     * Sorted key names of the named preferences file, e.g. "[g]" or "[]"; the checks read the
     * global store as file a and user u's store as b_u.
     */
    static String keys(String store) { return new TreeSet<>(app().getSharedPreferences(store, 0).getAll().keySet()).toString(); }

    @Test
    public void aStartAfterAnUpdateClearsTheStores() {
        MmkvStore.putOrRemove(AppContext.instance.prefs.getGlobalStore(), "g", "v");
        // With no loader_version change, init keeps the global key g.
        AppPushManager.getInstance().init(app());
        assertEquals("[g]", keys("a"));
        // A different saved version string makes the next init treat the start as coming after an
        // update, so the global store is emptied.
        app().getSharedPreferences("loader_version", 0).edit().putString("version", "0_old").commit();
        AppPushManager.getInstance().init(app());
        assertEquals("[]", keys("a"));
    }

    @Test
    public void eachCacheScopeClearsWhatItNames() {
        // The list argument names p, and the expected states below show scopes treating p apart
        // from q.
        AppContext.instance = new AppContext(app(), AppPushManager.instance, "t", false, false, 0, new ArrayList<>(List.of("p")), null, null, null);
        StoreManager prefs = AppContext.instance.prefs;
        List<String> states = new ArrayList<>();
        for (CacheScope scope : CacheScope.values()) {
            // Every scope starts from the same state: user u named n, key k in the user store,
            // keys p and q in the global store; clearing userStore makes getUserStore fetch the
            // store afresh.
            prefs.userId = "u";
            prefs.accountName = "n";
            prefs.userStore = null;
            MmkvStore.putOrRemove(prefs.getUserStore(), "k", "v");
            MmkvStore.putOrRemove(prefs.getGlobalStore(), "p", "v");
            MmkvStore.putOrRemove(prefs.getGlobalStore(), "q", "v");
            CacheCleaner.getInstance().clearCacheByScope(scope);
            states.add(scope + " " + prefs.userId + "," + prefs.accountName + " " + keys("b_u") + " " + keys("a"));
        }
        // Each entry is scope, then user id and name, then user-store keys and global keys. For
        // example onlyLogin clears the login and p but keeps k and q, while withoutLogin keeps the
        // login and k is gone along with q.
        assertEquals(List.of("all null,null [] []", "account u,n [] [p, q]", "onlyLogin null,null [k] [q]",
                "withoutLogin u,n [] [p]", "common null,null [k] []"), states);
    }

    @Test
    public void miniProgramOpensThroughTheFacadeAndUniActivityReplaysTheQueue() {
        List<String> answers = new ArrayList<>();
        ResultCallback cb = (ok, keep, r) -> answers.add(ok + ":" + r);
        // The facade's answer reaches cb; shutdown is called before the checks, and the first
        // recorded answer is true:__42.
        LoaderFacade.getInstance().invokeRequest("__42", "pw", null, "1000", cb);
        LoaderFacade.getInstance().shutdown();
        // That request puts nothing in TorriLioManager's opened list.
        assertTrue(TorriLioManager.instance.opened.isEmpty());

        // This listener answers any request with service.method, so each replayed request shows up
        // in answers.
        WebEngineManager.getInstance().addRequestListener(new BaseMethodHandler() {
            @Override
            public boolean handle(String service, String method, JSONObject data, ResultCallback callback) {
                callback.onResult(true, false, service + "." + method);
                return true;
            }
        });
        // Requests waiting for the activity; its start is expected to replay them in order through
        // the listener and then empty the queue.
        List pendingRequests = WebEngineManager.getInstance().pendingRequests;
        pendingRequests.add(new PendingRequest("m", "openFileChoose", null, cb));
        pendingRequests.add(new PendingRequest("m", "a", null, cb));
        // With openFileChoose in the queue, the new activity stays open.
        assertFalse(Robolectric.buildActivity(CytanixUniActivity.class).setup().get().isFinishing());
        assertEquals(List.of("true:__42", "true:m.openFileChoose", "true:m.a"), answers);
        assertTrue(pendingRequests.isEmpty());
        pendingRequests.add(new PendingRequest("m", "b", null, cb));
        // With only m.b queued, a second activity is finishing right after setup.
        assertTrue(Robolectric.buildActivity(CytanixUniActivity.class).setup().get().isFinishing());
    }
}
