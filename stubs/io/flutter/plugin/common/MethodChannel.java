// Stand-in for the Flutter embedding (an engine; no registry serves it): a named method channel; its
// handler is registered on (and removed from) the Dart executor under the channel name.
package io.flutter.plugin.common;

import io.flutter.embedding.engine.dart.DartExecutor;

/**
 * Flutter's MethodChannel also has invokeMethod for calls from Android to Dart, but this stub has
 * none, so calls come only from the Dart side through DartExecutor.invokeFromDart.
 */
public class MethodChannel {
    private final DartExecutor messenger;
    private final String name;

    public MethodChannel(DartExecutor messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** A null handler unregisters whatever handler serves this name. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }
}
