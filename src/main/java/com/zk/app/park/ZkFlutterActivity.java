/*
 * Flutter host activity that connects the engine to shared stream, platform-view and
 * method-channel services. It also owns a bridge that receives activity results and permission
 * results. onCreate sets window format and acceleration, builds the bridge and registers a request
 * listener with the web engine manager. onDestroy undoes this in order: stream, channel, listener,
 * then bridge. A new intent that carries a "from" extra is turned into JSON and sent on the main
 * thread.
 */
package com.zk.app.park;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.bluetooth.LightMethodHandler;

import app.light.base.ActivityLightBridge;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.FlutterChannelManager;
import com.zk.app.api.WebEngineManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

public class ZkFlutterActivity extends FlutterActivity {
    /**
     * Set in configureFlutterEngine; released and set to null in onDestroy.
     */
    public FlutterChannelManager.MethodChannelHandler methodChannel;
    /**
     * Kept in a field so that onDestroy can pass the same instance to removeRequestListener.
     */
    public LightMethodHandler eventListener;

    /**
     * Receives forwarded results; it is null before onCreate assigns it and after onDestroy, which
     * is why each forwarding method checks it first.
     */
    public ActivityLightBridge pluginBridge;

    @Override public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        DartExecutor dartExecutor = flutterEngine.getDartExecutor();
        // FlutterActivity calls this during super.onCreate, so the stream, platform views and
        // methodChannel exist before pluginBridge is created.
        FlutterChannelManager.getInstance().initEventStream(dartExecutor);
        FlutterChannelManager.getInstance().registerPlatformViews(flutterEngine, dartExecutor);

        // 方便管理通道数据
        methodChannel = FlutterChannelManager.getInstance().createMethodChannel(dartExecutor, toString());
    }

    /**
     * Only delegates to the superclass; cleanup of channels, listener and bridge happens in
     * onDestroy.
     */
    @Override public void detachFromFlutterEngine() {
        super.detachFromFlutterEngine();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarded after FlutterActivity has handled the result itself.
        if (pluginBridge != null) {
            pluginBridge.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failure in window setup is logged only, so the bridge and listener below are still
        // created.
        try {
            Window window = getWindow();
            window.setFormat(PixelFormat.TRANSLUCENT);
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);    // 开启硬件加速
        } catch (Exception e) {
            AppContextUtil.log(getClass().getName(), e);
        }

        // 设置onResume
        pluginBridge = new ActivityLightBridge(this, null);
        // The bridge is marked resumed as soon as it is created, before the activity's own
        // onResume runs.
        pluginBridge.onResume();

        // 监听Flutter事件
        eventListener = new LightMethodHandler();
        WebEngineManager.getInstance().addRequestListener(eventListener);
    }

    @Override public void onDestroy() {
        super.onDestroy();

        // 释放所有流资源
        FlutterChannelManager.getInstance().disposeStream();

        // 方便管理通道数据
        if (methodChannel != null) {
            // Set to null after release so that the null check skips it if this code is reached
            // again.
            methodChannel.release();
            methodChannel = null;
        }

        // 移除Flutter事件
        WebEngineManager.getInstance().removeRequestListener(eventListener);

        // 标记失活
        if (pluginBridge != null) {
            // The bridge is shut down last, after the stream, channel and listener are gone.
            pluginBridge.onDestroy();
            pluginBridge = null;
        }
    }

    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only intents with a from extra are forwarded; fromData may be null and is put as it is.
        String from = intent.getStringExtra("from");
        if (from != null) {
            JSONObject json = new JSONObject();
            json.put("from", from);
            json.put("fromData", intent.getStringExtra("fromData"));

            // For from "share" and fromData "x", the object sent holds the keys from and fromData
            // with those two values.
            FlutterChannelManager.getInstance().sendOnMainThread(json);
        }
    }

    @Override public void onPause() {
        super.onPause();
        // Paired with onResume, so the screen can sleep while another activity is in front.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (pluginBridge != null) {
            pluginBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override public void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override public void setContentView(int layoutResID) {
        // Each setContentView overload adds the attached-in-decor layout flag before the content
        // is set, so the flag is present whichever overload gets called.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);
        super.setContentView(layoutResID);
    }

    @Override public void setContentView(View view) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);
        super.setContentView(view);
    }

    @Override public void setContentView(View view, ViewGroup.LayoutParams params) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);
        super.setContentView(view, params);
    }
}
