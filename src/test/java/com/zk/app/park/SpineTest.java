/*
 * Checks the app's start-up and the path from the launcher to the Flutter host's main method
 * channel, with a recorder standing in for Dart. call sends one method call on channel_method and
 * idles the main looper so posted replies arrive, and listenRoot subscribes to the root event
 * stream, where unasked events and later replies land. Other test classes reuse host and Dart from
 * here. HandlerRegistry routing order and ScriptTask's reply rules are also checked directly,
 * without an activity.
 */
package com.zk.app.park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.light.base.BaseMethodHandler;
import app.light.base.StringResIds;
import app.location.NaviBridge;
import app.pay.PayManager;
import app.torrilio.bridge.TorriLioManager;

import callback.ResultCallback;
import channel.ChannelStringIds;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppPushManager;
import com.zk.app.api.FlutterChannelManager;
import com.zk.app.api.WebEngineManager;
import com.zk.app.app.App;

import io.cytanix.loader.AppContext;
import io.cytanix.loader.HandlerRegistry;
import io.cytanix.loader.ScriptTask;
import io.cytanix.navi.BleScanManager;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J1–J3: the app's start, the launch, and the Flutter host's main channel. */
@RunWith(RobolectricTestRunner.class)
public class SpineTest {

    /** Plays the Dart side of one call or stream. */
    static final class Dart implements MethodChannel.Result, EventChannel.EventSink {
        /**
         * Success values in order: events for a stream, one entry per answer for a call.
         */
        final List<Object> events = new ArrayList<>();
        /**
         * Only the last success value.
         */
        Object answer;
        String error;
        boolean notImplemented;

        @Override public void success(Object result) { answer = result; events.add(result); }
        /**
         * Kept as code:details, so checks match the details text by suffix.
         */
        @Override public void error(String code, String message, Object details) { error = code + ":" + details; }
        @Override public void notImplemented() { notImplemented = true; }
        @Override public void endOfStream() { }
    }

    /** The Flutter host as a fresh process reaches it: no stream is left from an earlier test's engine. */
    static ZkFlutterActivity host() {
        // Disposing first lets the new engine's root stream start with no listener left from
        // before.
        FlutterChannelManager.getInstance().disposeStream();
        Intent next = shadowOf(Robolectric.setupActivity(SplashActivity.class)).getNextStartedActivity();
        return Robolectric.buildActivity(ZkFlutterActivity.class, next).setup().get();
    }

    static Dart call(DartExecutor dart, String method, Object args) {
        Dart result = new Dart();
        dart.invokeFromDart(RuntimeEnvironment.getApplication().getString(ChannelStringIds.channel_method), method, args, result);
        // Replies the app posts to the main looper are delivered here, so the result is complete
        // on return.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return result;
    }

    static Dart listenRoot(DartExecutor dart) {
        Dart events = new Dart();
        // Fails at once if the root channel does not accept the listener.
        assertTrue(dart.listenFromDart(RuntimeEnvironment.getApplication().getString(ChannelStringIds.channel_event_root), null, events));
        return events;
    }

    @Test
    public void appStartBuildsTheLoaderAndModules() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof App);
        AppContext ctx = AppContext.instance;
        assertNotNull(ctx);
        // App's start registers at least two handlers.
        assertTrue(ctx.registry.handlers.size() >= 2);
        // The pay manager is given the wx_app_id string resource.
        assertEquals(app.getString(R.string.wx_app_id), PayManager.instance.appId);
        assertNotNull(NaviBridge.instance);
        assertNotNull(BleScanManager.instance);
        assertNotNull(TorriLioManager.instance);
        assertNotNull(WebEngineManager.getInstance().loginCallback);
    }

    @Test
    public void splashStartsTheFlutterHostAndFinishes() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(ZkFlutterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        // A relaunch that only brings the task to the front starts nothing and just finishes.
        Intent again = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        SplashActivity front = Robolectric.buildActivity(SplashActivity.class, again).setup().get();
        assertNull(shadowOf(front).getNextStartedActivity());
        assertTrue(front.isFinishing());
    }

    @Test
    public void mainChannelAnswersDartCallsAndTheRootStreamCarriesEvents() {
        ZkFlutterActivity host = host();
        DartExecutor dart = host.getFlutterEngine().getDartExecutor();
        Dart root = listenRoot(dart);

        // The token is stored before Dart asks, so the call returns it in fromData.
        AppPushManager.getInstance().onPushToken("mi", "token-1");
        assertEquals("token-1", ((Map) call(dart, "appPushReceive", null).answer).get("fromData"));

        Map<String, Object> wechat = new HashMap<>();
        // Code 100 with an empty argument map answers FALSE.
        assertEquals(Boolean.FALSE, call(dart, "100", wechat).answer);

        // An empty method name is an error whose details are the unknown-destination text; a name
        // nobody handles gets the notSupported text.
        Dart empty = call(dart, "", null);
        assertTrue(empty.error.endsWith(host.getString(StringResIds.error_unknown_destination)));
        assertTrue(call(dart, "noSuchMethod", null).error.endsWith(host.getString(StringResIds.notSupported)));

        JSONObject login = new JSONObject();
        login.put("from", "login");
        // Both the login notice and a new intent carrying from and fromData go out on the root
        // stream; index 0 already holds an earlier event, so they sit at 1 and 2.
        WebEngineManager.getInstance().notifyLoginSuccess(login);
        host.onNewIntent(new Intent().putExtra("from", "push").putExtra("fromData", "d"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("login", ((Map) root.events.get(1)).get("from"));
        assertEquals("d", ((Map) root.events.get(2)).get("fromData"));
    }

    @Test
    public void aKeptAliveReplyAnswersTheCallThenGoesToTheRootStream() {
        ZkFlutterActivity host = host();
        DartExecutor dart = host.getFlutterEngine().getDartExecutor();
        Dart root = listenRoot(dart);
        WebEngineManager.getInstance().addRequestListener(new BaseMethodHandler() {
            @Override
            public boolean handle(String service, String method, JSONObject data, ResultCallback callback) {
                if (!"twice".equals(method)) return false;
                // A keep=true reply answers the call itself; the next, with keep=false, goes to
                // the root stream, and after that final reply nothing more is taken, so "dropped"
                // never shows up.
                callback.onResult(true, true, "first");
                callback.onResult(true, false, "second");
                callback.onResult(true, false, "dropped");
                return true;
            }
        });
        assertEquals("first", call(dart, "twice", null).answer);
        assertEquals(List.of("second"), root.events);
    }

    /** Pre-handlers come first; then a name is routed by its code; a name with no code reaches no event handler. */
    @Test
    public void handlerRegistryRoutesByNameThenByCode() {
        HandlerRegistry registry = new HandlerRegistry(true);
        List<String> seen = new ArrayList<>();
        // Records every code it is offered and claims only 52.
        registry.handlers.add(new app.light.base.BaseEventHandler() {
            @Override
            public boolean handle(String service, int code, JSONObject data, ResultCallback callback) {
                seen.add("event " + code);
                return code == 52;
            }
        });
        // "52" is taken as a code and reaches the event handler; "unknown" is not a number, so no
        // event handler is asked and dispatch returns false.
        assertTrue(registry.dispatch("m", "52", null, null));
        assertFalse(registry.dispatch("m", "unknown", null, null));
        registry.preHandlers.add(new BaseMethodHandler() {
            @Override
            public boolean handle(String service, String method, JSONObject data, ResultCallback callback) {
                seen.add("name " + method);
                return true;
            }
        });
        // The pre-handler claims 52 first, so the event handler is not asked again: seen only
        // gains "name 52".
        assertTrue(registry.dispatch("m", "52", null, null));
        assertEquals(List.of("event 52", "name 52"), seen);
    }

    static final class Replies implements ResultCallback {
        final List<String> got = new ArrayList<>();

        @Override public void onResult(boolean success, boolean keep, Object result) {
            // Strings are quoted, so a null result prints as null while the text "null" prints as
            // 'null'.
            got.add(success + "/" + keep + "/" + (result instanceof String ? "'" + result + "'" : result));
        }
    }

    @Test
    public void scriptTaskReplyRules() {
        Replies replies = new Replies();
        ScriptTask task = new ScriptTask("m", "x", null, replies);
        // A keep=true reply passes through unchanged.
        task.onResult(true, true, "a");
        // A failed final reply whose text is the noResult string arrives with a null result, and
        // after a final reply the task drops the rest.
        task.onResult(false, false, RuntimeEnvironment.getApplication().getString(StringResIds.noResult));
        task.onResult(true, false, "after the final one");
        assertEquals(List.of("true/true/'a'", "false/false/null"), replies.got);

        Replies failed = new Replies();
        // onComplete(false, value) passes the value on as text: null becomes 'null' and 7 becomes
        // '7'.
        new ScriptTask("m", "x", null, failed).onComplete(false, null);
        assertEquals(List.of("false/false/'null'"), failed.got);
        Replies refused = new Replies();
        new ScriptTask("m", "x", null, refused).onComplete(false, 7);
        assertEquals(List.of("false/false/'7'"), refused.got);
    }

    @Test
    public void anEmptyModuleIsRefusedAtOnce() {
        Replies replies = new Replies();
        // Refused at once: the reply is recorded without idling the looper.
        WebEngineManager.getInstance().sendRequest("", "appPushReceive", null, replies);
        String text = RuntimeEnvironment.getApplication().getString(StringResIds.error_unknown_destination);
        assertEquals(List.of("false/false/'" + text + "'"), replies.got);
    }
}
