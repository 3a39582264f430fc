// Stand-in for the Flutter embedding (an engine; no registry serves it): the activity hosting a Flutter
// screen. onCreate takes the cached engine named by the intent (or makes a new one), shows a Flutter
// view for its platform views, calls configureFlutterEngine and starts the Dart side; onDestroy lets go
// of the engine, destroying it when the activity made it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.HashMap;
import java.util.Map;

public class FlutterActivity extends Activity {
    static final String EXTRA_CACHED_ENGINE_ID = "cached_engine_id";
    static final String EXTRA_DESTROY_ENGINE_WITH_ACTIVITY = "destroy_engine_with_activity";
    /** The activity each engine is shown in. */
    private static final Map<FlutterEngine, FlutterActivity> hosts = new HashMap<>();

    private FlutterEngine flutterEngine;
    private boolean destroyEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String cachedEngineId = getIntent().getStringExtra(EXTRA_CACHED_ENGINE_ID);
        destroyEngine = getIntent().getBooleanExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, cachedEngineId == null);
        if (cachedEngineId == null) {
            flutterEngine = new FlutterEngine(this);
        } else {
            flutterEngine = FlutterEngineCache.getInstance().get(cachedEngineId);
            if (flutterEngine == null) {
                throw new IllegalStateException("No cached FlutterEngine with id '" + cachedEngineId + "'");
            }
        }
        FlutterActivity previous = hosts.put(flutterEngine, this);
        if (previous != null && previous != this) {
            previous.detachFromFlutterEngine();
        }
        // Flutter's FlutterActivity shows a FlutterView that renders the Dart UI, but this stub's
        // content is an empty FrameLayout that only ever holds the engine's platform views.
        FrameLayout flutterView = new FrameLayout(this);
        setContentView(flutterView);
        flutterEngine.getPlatformViewsController().attach(flutterView);
        configureFlutterEngine(flutterEngine);
        if (!flutterEngine.getDartExecutor().isExecutingDart()) {
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }
    }

    /** Registers plugins on the engine; this app has no generated plugins, so the base does nothing. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    /** Called when another activity takes this one's engine: this one lets go of it. */
    public void detachFromFlutterEngine() {
        flutterEngine = null;
    }

    /** The engine this activity shows, or null before onCreate, after onDestroy or once detached. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (flutterEngine != null && hosts.get(flutterEngine) == this) {
            hosts.remove(flutterEngine);
            if (destroyEngine) {
                flutterEngine.destroy();
            } else {
                flutterEngine.getPlatformViewsController().detach();
            }
        }
        flutterEngine = null;
    }

    public static class NewEngineIntentBuilder {
        private final Class<? extends FlutterActivity> activityClass;

        public NewEngineIntentBuilder(Class<? extends FlutterActivity> activityClass) {
            this.activityClass = activityClass;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass).putExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, true);
        }
    }

    public static class CachedEngineIntentBuilder {
        private final Class<? extends FlutterActivity> activityClass;
        private final String cachedEngineId;

        public CachedEngineIntentBuilder(Class<? extends FlutterActivity> activityClass, String engineId) {
            this.activityClass = activityClass;
            this.cachedEngineId = engineId;
        }

        public Intent build(Context context) {
            return new Intent(context, activityClass)
                    .putExtra(EXTRA_CACHED_ENGINE_ID, cachedEngineId)
                    .putExtra(EXTRA_DESTROY_ENGINE_WITH_ACTIVITY, false);
        }
    }
}
