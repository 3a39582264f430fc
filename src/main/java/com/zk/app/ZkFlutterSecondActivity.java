/*
 * Like ZkFlutterActivity, this activity makes its window translucent and hardware accelerated. It
 * is built on BaseLightActivity and forwards the launching intent's "from" and "fromData" extras
 * to Dart through the shared FlutterChannelManager.
 */
package com.zk.app;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.WindowManager;

import app.light.base.BaseLightActivity;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.FlutterChannelManager;

public class ZkFlutterSecondActivity extends BaseLightActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //透明背景
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // If setting the flag fails, the error is logged and startup continues.
        try {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
            );
        } catch (Exception e) {
            AppContextUtil.log(getClass().getName(), e);
        }

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }

        String from = intent.getStringExtra("from");
        // Nothing is sent when there is no launching intent or no "from" extra.
        if (from == null) {
            return;
        }

        JSONObject value = new JSONObject();
        value.put("from", from);
        value.put("fromData", intent.getStringExtra("fromData"));
        FlutterChannelManager.getInstance().sendOnMainThread(value);
    }
}
