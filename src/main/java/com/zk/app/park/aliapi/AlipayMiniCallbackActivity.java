package com.zk.app.park.aliapi;

import android.app.Activity;
import android.os.Bundle;

import core.flutter.bridge.callback.StringCallback;
import core.flutter.bridge.util.LogUtil;

import com.zk.app.App;

public class AlipayMiniCallbackActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String errCode = getIntent().getData().getQueryParameter("errCode");
            StringCallback callback = App.getInstance().getCallback("zkAliMinPay");
            if (callback != null) {
                callback.onResult(errCode);
            }
        } catch (Exception e) {
            LogUtil.error(getClass().getName(), e);
        }
        finish();
    }
}
