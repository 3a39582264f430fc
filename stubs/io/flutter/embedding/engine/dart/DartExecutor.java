// Stand-in for the Flutter embedding (an engine; no registry serves it): the Dart executor. No Dart runs
// here; like the engine's messenger it keeps one handler per channel name and delivers the Dart side's
// method calls and stream listens to them. Tests and the start program play the Dart side through
// invokeFromDart, listenFromDart and cancelFromDart; values pass through StandardMessageCodec both ways.
package io.flutter.embedding.engine.dart;

import android.util.Log;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.Map;

public class DartExecutor {
    private final Map<String, Object> handlers = new HashMap<>();
    private final Map<String, Sink> activeSinks = new HashMap<>();
    private DartEntrypoint entrypoint;

    /** Starts the Dart side once; a running executor ignores later starts. */
    public void executeDartEntrypoint(DartEntrypoint entrypoint) {
        // Flutter's executor runs the entrypoint's Dart code from the bundle, but this stub only
        // records it, so handlers get only what invokeFromDart and listenFromDart send.
        if (this.entrypoint == null) {
            this.entrypoint = entrypoint;
        }
    }

    public boolean isExecutingDart() {
        return entrypoint != null;
    }

    /** Used by MethodChannel and EventChannel: one handler per name, the last set wins, null removes. */
    public void setMessageHandler(String channel, Object handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The engine is gone: no handler is reached and no open stream delivers any more. */
    public void destroy() {
        handlers.clear();
        activeSinks.clear();
        entrypoint = null;
    }

    /**
     * Dart side: calls method on the channel. With no MethodCallHandler on the name, result gets
     * notImplemented. A handler that throws answers error("error", message, stack trace); a second
     * answer to one call throws IllegalStateException.
     */
    public void invokeFromDart(String channel, String method, Object args, MethodChannel.Result result) {
        Object handler = handlers.get(channel);
        Reply reply = new Reply(result);
        if (!(handler instanceof MethodChannel.MethodCallHandler)) {
            reply.notImplemented();
            return;
        }
        try {
            MethodCall call = new MethodCall(method, StandardMessageCodec.INSTANCE.transfer(args));
            ((MethodChannel.MethodCallHandler) handler).onMethodCall(call, reply);
        } catch (RuntimeException e) {
            if (!reply.done) {
                reply.error("error", e.getMessage(), Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Dart side: listens on the stream channel; events and the end reach sink. Returns false when no
     * StreamHandler is on the name. A second listen cancels the first.
     */
    public boolean listenFromDart(String channel, Object args, EventChannel.EventSink sink) {
        Object handler = handlers.get(channel);
        if (!(handler instanceof EventChannel.StreamHandler)) {
            return false;
        }
        cancelFromDart(channel, null);
        Sink active = new Sink(channel, (EventChannel.StreamHandler) handler, sink);
        activeSinks.put(channel, active);
        active.handler.onListen(StandardMessageCodec.INSTANCE.transfer(args), active);
        return true;
    }

    /** Dart side: cancels the stream; its sink delivers no more. Returns false when none was open. */
    public boolean cancelFromDart(String channel, Object args) {
        Sink active = activeSinks.remove(channel);
        if (active == null) {
            return false;
        }
        if (handlers.get(channel) == active.handler) {
            active.handler.onCancel(StandardMessageCodec.INSTANCE.transfer(args));
        }
        return true;
    }

    public static class DartEntrypoint {
        public final String pathToBundle;
        public final String dartEntrypointFunctionName;

        private DartEntrypoint(String pathToBundle, String dartEntrypointFunctionName) {
            this.pathToBundle = pathToBundle;
            this.dartEntrypointFunctionName = dartEntrypointFunctionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", "main");
        }
    }

    private static final class Reply implements MethodChannel.Result {
        final MethodChannel.Result to;
        boolean done;

        Reply(MethodChannel.Result to) {
            this.to = to;
        }

        private void submit() {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
        }

        @Override public void success(Object result) {
            Object value = StandardMessageCodec.INSTANCE.transfer(result);
            submit();
            to.success(value);
        }

        @Override public void error(String errorCode, String errorMessage, Object errorDetails) {
            Object details = StandardMessageCodec.INSTANCE.transfer(errorDetails);
            submit();
            to.error(errorCode, errorMessage, details);
        }

        @Override public void notImplemented() {
            submit();
            to.notImplemented();
        }
    }

    private final class Sink implements EventChannel.EventSink {
        final String channel;
        final EventChannel.StreamHandler handler;
        final EventChannel.EventSink to;

        Sink(String channel, EventChannel.StreamHandler handler, EventChannel.EventSink to) {
            this.channel = channel;
            this.handler = handler;
            this.to = to;
        }

        @Override public void success(Object event) {
            Object value = StandardMessageCodec.INSTANCE.transfer(event);
            if (activeSinks.get(channel) == this) {
                to.success(value);
            }
        }

        @Override public void endOfStream() {
            if (activeSinks.get(channel) == this) {
                activeSinks.remove(channel);
                to.endOfStream();
            }
        }
    }
}
