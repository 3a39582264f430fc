/*
 * Hosts the Flutter UI on a cached engine and connects it to native code. configureFlutterEngine
 * puts the plugin event stream, a method channel and the map platform view on the engine's Dart
 * executor, and onDestroy disposes the stream again. Activity results and permission results go
 * first to pluginBridge. They then go to one-shot callbacks that callers place in the public maps.
 * onNewIntent turns "from" extras into events sent to Dart.
 */
package com.zk.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import app.bluetooth.MapViewFactory;
import app.light.base.ActivityLightBridge;

import callback.ActivityResultCallback;
import callback.BoolCallback;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.FlutterChannelManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.HashMap;

public class ZkFlutterActivity extends FlutterActivity {
    /**
     * Both maps are read with the request code as a decimal string (1001 becomes "1001"). This
     * class never creates them, so they stay null until a caller assigns them.
     */
    public HashMap<String, BoolCallback> permissionCallbacks;
    public HashMap<String, ActivityResultCallback> activityResultCallbacks;
    public ActivityLightBridge pluginBridge;

    /**
     * 不与缓存的引擎分离
     */
    @Override
    public void detachFromFlutterEngine() {
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        DartExecutor executor = flutterEngine.getDartExecutor();

        //插件事件频道
        FlutterChannelManager.getInstance().disposeStream();
        // The old handler is disposed first, so reconfiguring the engine never leaves a second
        // stream on "ZK/plugin_event".
        FlutterChannelManager.getInstance().eventStream = new FlutterChannelManager.EventStreamHandler(executor, "ZK/plugin_event");

        // The second argument is this activity's toString() value, so each activity instance
        // passes its own value.
        FlutterChannelManager.getInstance().createMethodChannel(executor, toString());

        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("ZK/mapView_plugin",
                new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                    @Override
                    public PlatformView create(Context context, int viewId, Object args) {
                        MapViewFactory view = new MapViewFactory();
                        // The wrapper returned to Flutter is attached to the view it built from
                        // the executor, context, view id and creation args.
                        FlutterChannelManager.PlatformViewBase.attachView(view, view.createView(executor, context, viewId, args));
                        return view;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // pluginBridge sees every result, including ones that a stored callback also handles.
        if (pluginBridge != null) {
            pluginBridge.onActivityResult(requestCode, resultCode, data);
        }
        if (activityResultCallbacks == null) {
            return;
        }
        // remove() makes each callback fire at most once, and request codes with no entry are
        // ignored.
        ActivityResultCallback callback = activityResultCallbacks.remove("" + requestCode);
        if (callback == null) {
            return;
        }
        callback.onActivityResult(resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //透明背景
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        try {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
        } catch (Exception e) {
            AppContextUtil.log(getClass().getName(), e);
        }
        // Joins the loader's activity stack, as the park host does.
        pluginBridge = new ActivityLightBridge(this, null);
        pluginBridge.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the stream set up in configureFlutterEngine. Stored callbacks are dropped
        // without being called.
        FlutterChannelManager.getInstance().disposeStream();
        if (activityResultCallbacks != null) {
            activityResultCallbacks.clear();
            activityResultCallbacks = null;
        }
        if (permissionCallbacks != null) {
            permissionCallbacks.clear();
            permissionCallbacks = null;
        }
        if (pluginBridge != null) {
            pluginBridge.onDestroy();
            pluginBridge = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String from = intent.getStringExtra("from");
            // Only intents with a "from" extra reach Dart. "fromData" is copied as is and may be
            // null.
            if (from != null) {
                JSONObject value = new JSONObject();
                value.put("from", from);
                value.put("fromData", intent.getStringExtra("fromData"));
                FlutterChannelManager.getInstance().sendOnMainThread(value);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (pluginBridge != null) {
            pluginBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // When any of these is null, the stored callback is skipped and stays in its map.
        if (permissions == null || grantResults == null || permissionCallbacks == null) {
            return;
        }

        BoolCallback callback = permissionCallbacks.remove("" + requestCode);
        if (callback == null) {
            return;
        }

        // Stays null while every result is granted. For example, permissions {CAMERA, LOCATION}
        // with results {GRANTED, DENIED} give onComplete(false, [LOCATION]), and empty result
        // arrays give onComplete(true, null).
        ArrayList<String> denyPermissions = null;
        //删除已经同意的权限
        for (int x = 0; x < grantResults.length; x += 1) {
            if (grantResults[x] != PackageManager.PERMISSION_GRANTED) {
                if (denyPermissions == null) {
                    denyPermissions = new ArrayList<>();
                }
                denyPermissions.add(permissions[x]);
            }
        }
        //回调
        if (denyPermissions != null) {
            callback.onComplete(false, denyPermissions);
        } else {
            callback.onComplete(true, null);
        }
    }
}
