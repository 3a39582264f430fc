package com.zk.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import core.flutter.bridge.callback.ActivityResultCallback;
import core.flutter.bridge.callback.PermissionCallback;
import core.flutter.bridge.plugin.AppChannel;
import core.flutter.bridge.plugin.MapOptionsUtil;
import core.flutter.bridge.plugin.MapPlatformView;
import core.flutter.bridge.plugin.PluginChannel;
import core.flutter.bridge.util.LogUtil;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMapOptions;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ZkFlutterActivity extends FlutterActivity {
    public HashMap<String, PermissionCallback> permissionCallbacks;
    public HashMap<String, ActivityResultCallback> activityResultCallbacks;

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
        EventChannel channel = new EventChannel(executor, "ZK/plugin_event");
        channel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onListen(Object o, EventChannel.EventSink eventSink) {
                App.getInstance().eventSink = eventSink;
            }

            @Override
            public void onCancel(Object o) {
            }
        });

        new AppChannel(executor, this);
        new PluginChannel(executor, this);

        int activityHash = hashCode();
        flutterEngine.getPlatformViewsController().getRegistry().registerViewFactory("ZK/mapView_plugin",
                new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
                    @Override
                    public PlatformView create(Context context, int i, Object o) {
                        AMapOptions options = null;
                        if (o instanceof Map) {
                            JSONObject param = new JSONObject((Map) o);
                            options = MapOptionsUtil.createOptions(
                                    param.getIntValue("logoPosition"),
                                    param.getBooleanValue("zOrderOnTop"),
                                    param.getIntValue("mapType"),
                                    MapOptionsUtil.parseCamera(param.getJSONObject("camera")),
                                    param.getBooleanValue("scaleControlsEnabled"),
                                    param.getBooleanValue("zoomControlsEnabled"),
                                    param.getBooleanValue("compassEnabled"),
                                    param.getBooleanValue("scrollGesturesEnabled"),
                                    param.getBooleanValue("zoomGesturesEnabled"),
                                    param.getBooleanValue("tiltGesturesEnabled"),
                                    param.getBooleanValue("rotateGesturesEnabled")
                            );
                        }
                        return new MapPlatformView(context, i, options, activityHash, executor);
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultCallbacks == null) {
            return;
        }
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
            LogUtil.error(getClass().getName(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (App.getInstance().eventSink != null) {
            App.getInstance().eventSink.endOfStream();
            App.getInstance().eventSink = null;
        }
        if (activityResultCallbacks != null) {
            activityResultCallbacks.clear();
            activityResultCallbacks = null;
        }
        if (permissionCallbacks != null) {
            permissionCallbacks.clear();
            permissionCallbacks = null;
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String from = intent.getStringExtra("from");
            if (from != null) {
                JSONObject value = new JSONObject();
                value.put("from", from);
                value.put("fromData", intent.getStringExtra("fromData"));
                if (App.getInstance().eventSink != null) {
                    App.getInstance().eventSink.success(value);
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (permissions == null || grantResults == null || permissionCallbacks == null) {
            return;
        }

        PermissionCallback callback = permissionCallbacks.remove("" + requestCode);
        if (callback == null) {
            return;
        }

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
            callback.onResult(false, denyPermissions);
        } else {
            callback.onResult(true, null);
        }
    }
}
