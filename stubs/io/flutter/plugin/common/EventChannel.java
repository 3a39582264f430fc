// Stand-in for the Flutter embedding (an engine; no registry serves it): a named event stream channel;
// its StreamHandler is registered on (and removed from) the Dart executor under the channel name.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

public class EventChannel {
    private final DartExecutor messenger;
    private final String name;

    public EventChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler unregisters whatever handler serves this name. */
    public void setStreamHandler(StreamHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    /**
     * Flutter's EventSink also has error(errorCode, errorMessage, errorDetails), but this one
     * lacks it, so a stream handler here can send only events and the end.
     */
    public interface EventSink {
        void success(Object event);

        void endOfStream();
    }
}
