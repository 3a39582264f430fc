/*
 * Starts a Flutter engine on the default Dart entrypoint and caches it under "engine_zk". It then
 * opens ZkFlutterActivity on that cached engine and closes itself.
 */
package com.zk.app;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;

public class SplashActivity extends Activity {

    /**
     * 确保缓存flutter引擎
     */
    public void ensureEngineCached() {
        // The cache is checked first, so the engine and its Dart code start only once per process
        // and later launches reuse it.
        if (FlutterEngineCache.getInstance().get("engine_zk") == null) {
            FlutterEngine flutterEngine = new FlutterEngine(this);
            flutterEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
            FlutterEngineCache.getInstance().put("engine_zk", flutterEngine);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureEngineCached();
        startActivity(new FlutterActivity.CachedEngineIntentBuilder(ZkFlutterActivity.class, "engine_zk").build(this));
        // Finishing takes the splash screen off the back stack.
        finish();
    }
}
