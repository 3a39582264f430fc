// Stand-in for the Flutter embedding (an engine; no registry serves it): the engine, holding its Dart
// executor (channel handlers, in memory) and its platform views; destroy() ends both.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController;

    /**
     * Flutter's FlutterEngine constructor also loads the native library and sets up the renderer,
     * plugin registry and system channels, but this stub makes only the executor and the platform
     * views controller.
     */
    public FlutterEngine(Context context) {
        platformViewsController = new PlatformViewsController(context);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    /** Disposes the platform views, then drops every channel handler and stops the Dart side. */
    public void destroy() {
        platformViewsController.detach();
        dartExecutor.destroy();
    }
}
