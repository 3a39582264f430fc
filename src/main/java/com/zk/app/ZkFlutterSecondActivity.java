package com.zk.app;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import core.flutter.bridge.base.BaseActivity;
import core.flutter.bridge.util.LogUtil;

import com.alibaba.fastjson.JSONObject;

public class ZkFlutterSecondActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().secondActivity = this;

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

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String from = intent.getStringExtra("from");
        if (from == null) {
            return;
        }

        JSONObject value = new JSONObject();
        value.put("from", from);
        value.put("fromData", intent.getStringExtra("fromData"));
        if (App.getInstance().eventSink != null) {
            App.getInstance().eventSink.success(value);
        }
    }

    @Override
    public void onDestroy() {
        App.getInstance().secondActivity = null;
        super.onDestroy();
    }
}
