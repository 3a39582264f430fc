/*
 * Runs the whole start once and prints each stage instead of asserting: the application class, the
 * launcher's next activity, every root event, and the answer or error to a code 52 call. The root
 * listener is attached before the call and the new intent, so events from both are printed.
 * Replies posted to the main looper appear only when the final idle() runs its queue.
 */
package com.zk.app.park;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import channel.ChannelStringIds;

import com.zk.app.api.FlutterChannelManager;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/**
 * The README's start: Robolectric is the host. It builds the app from its manifest, launches the launcher
 * activity, follows it to the Flutter host, then does the Dart side's part: listens on the root event stream,
 * sends one call (code 52, the distance between two points) through the main method channel, and prints what
 * comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        // Without this the root stream could still belong to an engine from an earlier run in the
        // same process.
        FlutterChannelManager.getInstance().disposeStream();
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("launcher: " + splash.getClass().getName() + " started " + next.getComponent().getClassName()
                + (splash.isFinishing() ? " and finished" : ""));
        ZkFlutterActivity host = Robolectric.buildActivity(ZkFlutterActivity.class, next).setup().get();
        DartExecutor dart = host.getFlutterEngine().getDartExecutor();

        dart.listenFromDart(app.getString(ChannelStringIds.channel_event_root), null, new EventChannel.EventSink() {
            @Override public void success(Object event) { System.out.println("root event: " + event); }
            @Override public void endOfStream() { System.out.println("root stream ended"); }
        });
        String channel = app.getString(ChannelStringIds.channel_method);
        // Two points under p1 and p2, each a map of latitude and longitude.
        Map<String, Object> args = Map.of("p1", Map.of("latitude", 39.9087, "longitude", 116.3975),
                "p2", Map.of("latitude", 31.2304, "longitude", 121.4737));
        System.out.println("dart -> " + channel + " 52 " + args);
        // Whichever of success, error or notImplemented arrives is printed.
        dart.invokeFromDart(channel, "52", args, new MethodChannel.Result() {
            @Override public void success(Object result) { System.out.println("answer: " + result); }
            @Override public void error(String code, String message, Object details) {
                System.out.println("error: " + code + " " + message + " " + details);
            }
            @Override public void notImplemented() { System.out.println("not implemented"); }
        });
        // The extras from and fromData are sent out on the root stream as one event.
        host.onNewIntent(new Intent().putExtra("from", "start").putExtra("fromData", "hello"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
