/*
 * Connects Flutter engines to the app's native request layer. MethodChannelHandler receives each
 * Dart method call, turns a Map argument into a JSONObject and passes it to
 * WebEngineManager.sendRequest with a MethodResultHandler, which later answers the pending Flutter
 * result on the main thread. Native code pushes data back to Dart through one shared
 * EventStreamHandler held in eventStream, created by initEventStream and closed by disposeStream.
 * Channel and view type names come from application string resources, with an index appended for
 * the tagged, numbered and event variants.
 */
package com.zk.app.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.bluetooth.MapViewFactory;
import app.bluetooth.SimpleMapViewFactory;

import channel.ChannelStringIds;

import callback.ResultCallback;

import com.alibaba.fastjson.JSONObject;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.Map;

/**
 * Flutter engine channel manager.
 * Manages Method channels, Event streams and platform view factories
 * for Flutter engines hosted inside this app.
 */
public final class FlutterChannelManager {

    /**
     * Shared root stream. sendToStream and sendOnMainThread drop events while it is null, so
     * initEventStream must run before any event is delivered.
     */
    public EventStreamHandler eventStream;
    public static FlutterChannelManager instance;

    /** Returns the singleton instance if already created, otherwise null. */
    public static FlutterChannelManager peekInstance() {
        return instance;
    }

    public static FlutterChannelManager getInstance() {
        // Created on the first call; every later call returns that same object.
        if (instance == null) {
            instance = new FlutterChannelManager();
        }
        return instance;
    }

    /** Tears down the EventChannel stream. */
    public void disposeStream() {
        if (eventStream != null) {
            // Closing detaches the channel's handler and ends the Dart-side stream. Nulling the
            // field makes sendToStream a no-op until initEventStream builds a new handler.
            eventStream.closeStream();
            eventStream = null;
        }
    }

    /** Resolves a Flutter asset lookup key via FlutterInjector. */
    public String assetLookupKey(String assetName) {
        return FlutterInjector.instance().flutterLoader().getLookupKeyForAsset(assetName);
    }

    /** Creates a MethodChannelHandler on the tagged channel name followed by the index. */
    public MethodChannelHandler createTaggedMethodChannel(DartExecutor executor,
                                                          String logPrefix, int index) {
        // The index is appended as text, so a resource string "chan" with index 3 gives the
        // channel name "chan3"; each index yields its own channel.
        String channelName = AppContextUtil.getApplication()
                .getString(ChannelStringIds.channel_method_tagged) + index;
        return new MethodChannelHandler(executor, logPrefix, channelName);
    }

    public EventStreamHandler createEventStreamHandler(DartExecutor executor, int index) {
        String channelName = AppContextUtil.getApplication()
                .getString(ChannelStringIds.channel_event_prefix) + index;
        return new EventStreamHandler(executor, channelName);
    }

    public MethodChannelHandler createMethodChannel(DartExecutor executor, String logPrefix) {
        String channelName = AppContextUtil.getApplication()
                .getString(ChannelStringIds.channel_method);
        return new MethodChannelHandler(executor, logPrefix, channelName);
    }

    /** Creates a MethodChannelHandler on the numbered channel name followed by the index. */
    public MethodChannelHandler createNumberedMethodChannel(DartExecutor executor,
                                                            String logPrefix, int index) {
        String channelName = AppContextUtil.getApplication()
                .getString(ChannelStringIds.channel_method_numbered) + index;
        return new MethodChannelHandler(executor, logPrefix, channelName);
    }

    /** Launches a new Flutter activity of the given class. */
    public void launchEngineActivity(Activity activity, Class activityClass) {
        // NewEngineIntentBuilder targets the given FlutterActivity subclass and makes it start its
        // own engine rather than reuse a cached one.
        Intent intent = new FlutterActivity.NewEngineIntentBuilder(activityClass).build(activity);
        activity.startActivity(intent);
    }

    public final void sendToStream(Object event) {
        // Sends on the calling thread; sendOnMainThread is the variant that moves the send to the
        // main thread first.
        if (eventStream != null) {
            eventStream.sendEvent(event);
        }
    }

    public void initEventStream(DartExecutor executor) {
        // Only the first call creates the handler. Later calls keep the existing stream, even with
        // a different executor, until disposeStream clears it.
        if (eventStream == null) {
            String channelName = AppContextUtil.getApplication()
                    .getString(ChannelStringIds.channel_event_root);
            eventStream = new EventStreamHandler(executor, channelName);
        }
    }

    /**
     * Registers two PlatformViewFactory instances on the engine's
     * platform view registry.
     */
    public void registerPlatformViews(FlutterEngine engine, DartExecutor executor) {
        PlatformViewRegistry registry = engine.getPlatformViewsController().getRegistry();

        // Each factory builds a new PlatformViewBase for every Dart-side view, lets it build its
        // native View with this engine's executor, and stores that View so getView can return it.
        registry.registerViewFactory(
                AppContextUtil.getApplication().getString(ChannelStringIds.channel_view_simple_map),
                new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                    @Override
                    public PlatformView create(Context context, int viewId, Object args) {
                        PlatformViewBase platformView = new SimpleMapViewFactory();
                        View view = platformView.createView(executor, context, viewId, args);
                        PlatformViewBase.attachView(platformView, view);
                        return platformView;
                    }
                });

        registry.registerViewFactory(
                AppContextUtil.getApplication().getString(ChannelStringIds.channel_view_map),
                new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                    @Override
                    public PlatformView create(Context context, int viewId, Object args) {
                        PlatformViewBase platformView = new MapViewFactory();
                        View view = platformView.createView(executor, context, viewId, args);
                        PlatformViewBase.attachView(platformView, view);
                        return platformView;
                    }
                });
    }

    /**
     * Sends an event to the stream, ensuring it runs on the main thread.
     */
    public void sendOnMainThread(Object event) {
        // Flutter event sinks are called on the platform (main) thread, so only that thread sends
        // directly.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (eventStream != null) {
                eventStream.sendEvent(event);
            }
            return;
        }
        // Not on the main thread: hand the send over to AppContextUtil
        AppContextUtil.getInstance().postTask(() -> {
            // Re-reads eventStream when the task runs, so an event posted before disposeStream is
            // dropped if the stream was closed in between.
            sendToStream(event);
        });
    }

    /** Streams events back to the engine over an EventChannel. */
    public static final class EventStreamHandler implements EventChannel.StreamHandler {

        public EventChannel channel;
        /**
         * Set by onListen when Dart subscribes; events sent before that are dropped by sendEvent.
         */
        public EventChannel.EventSink sink;

        public void sendEvent(Object event) {
            if (sink != null) {
                sink.success(event);
            }
        }

        public void closeStream() {
            if (channel != null) {
                // Unregistering first stops any later onListen from installing a new sink on this
                // channel.
                channel.setStreamHandler(null);
                channel = null;
            }
            if (sink != null) {
                // endOfStream tells the Dart listener that no more events will come.
                sink.endOfStream();
                sink = null;
            }
        }

        @Override
        public void onListen(Object arguments, EventChannel.EventSink events) {
            AppContextUtil.log("EventChannel.StreamHandler", events);
            // Each new subscription replaces the previous sink, and onCancel does not clear it.
            sink = events;
        }

        @Override
        public void onCancel(Object arguments) {
            // intentionally empty
        }

        public EventStreamHandler(DartExecutor executor, String channelName) {
            // Binding the handler in the constructor makes the channel accept listeners as soon as
            // the object exists.
            channel = new EventChannel(executor, channelName);
            channel.setStreamHandler(this);
        }
    }

    /**
     * MethodChannel.MethodCallHandler that forwards every call to WebEngineManager
     * and relays the result back to Flutter.
     */
    public static final class MethodChannelHandler extends MethodChannel
            implements MethodChannel.MethodCallHandler {

        /**
         * Passed to WebEngineManager.sendRequest as the module name, with the Dart method name as
         * the method.
         */
        public final String logPrefix;
        public final String targetChannel;

        public void release() {
            setMethodCallHandler(null);
        }

        @Override
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {
            // Without a method name there is nothing to route, so the call is answered as not
            // implemented.
            if (call.method == null) {
                result.notImplemented();
                return;
            }

            JSONObject jsonArgs = null;
            // Only Map arguments are converted. Any other argument, such as a list, a scalar or
            // null, is sent as null params.
            if (call.arguments instanceof Map) {
                jsonArgs = new JSONObject((Map) call.arguments);
            }

            // A channel "chan3" with method "open" gives the tag "chan3_open", which is used in
            // error logs and as the error message.
            String logTag = targetChannel + "_" + call.method;
            WebEngineManager.getInstance().sendRequest(
                    logPrefix, call.method, jsonArgs,
                    new MethodResultHandler(logTag, result));
        }

        public MethodChannelHandler(DartExecutor executor, String logPrefix, String channelName) {
            super(executor, channelName);
            this.logPrefix = logPrefix;
            this.targetChannel = channelName;
            // Registering itself sends every incoming call to onMethodCall until release clears
            // the handler.
            setMethodCallHandler(this);
        }
    }

    /** Wraps a MethodChannel.Result to satisfy WebEngineManager's ResultCallback contract. */
    public static final class MethodResultHandler implements ResultCallback {

        /**
         * Nulled after the first reply, because a Flutter Result can be answered only once.
         */
        public MethodChannel.Result result;
        public final String logTag;

        @Override
        public void onResult(boolean success, boolean completed, Object value) {
            // Lets one request yield several values: the first onResult answers the call, and
            // later ones reach Dart as stream events.
            if (result == null) {
                // No pending reply: forward the value to the event stream.
                FlutterChannelManager.peekInstance().sendOnMainThread(value);
                return;
            }

            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Already on main thread -- reply synchronously.
                replyResult(success, completed, value);
                return;
            }

            // The posted task checks result again, since another reply may have answered and
            // cleared it before the task runs.
            AppContextUtil.getInstance().postTask(() -> {
                replyResultIfPending(success, completed, value);
            });
        }

        public final void replyResultIfPending(boolean success, boolean completed, Object value) {
            if (result != null) {
                replyResult(success, completed, value);
            }
        }

        public final void replyResult(boolean success, boolean completed, Object value) {
            if (!success && !completed && value == null) {
                // all false -> nothing to report, just notify not-implemented
                result.notImplemented();
                result = null;
                return;
            }

            if (success) {
                // success path
                result.success(value);
            } else {
                // error path
                AppContextUtil.log(logTag, value);
                // The error code is always "f", the tag such as "chan3_open" is the message, and
                // the value is the details.
                result.error("f", logTag, value);
            }
            // Clearing it makes replyResultIfPending skip, and makes onResult redirect later
            // values to the event stream.
            result = null;
        }

        public MethodResultHandler(String logTag, MethodChannel.Result result) {
            this.logTag = logTag;
            this.result = result;
        }
    }

    /**
     * Base PlatformView that holds the native view built by createView.
     */
    public static abstract class PlatformViewBase implements PlatformView {

        /**
         * Filled by attachView right after createView; getView returns null before that and after
         * dispose.
         */
        public View view;

        /** Builds the native view for this platform view type. */
        public abstract View createView(DartExecutor executor, Context context,
                                        int viewId, Object creationParams);

        public abstract void disposeNativeView();

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void dispose() {
            // The view reference is dropped before the subclass cleanup in disposeNativeView runs.
            view = null;
            disposeNativeView();
        }

        /**
         * Returns the same view so the call can be used inline.
         */
        public static View attachView(PlatformViewBase platformView, View view) {
            platformView.view = view;
            return view;
        }
    }
}
