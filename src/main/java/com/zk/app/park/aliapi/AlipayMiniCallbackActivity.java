/*
 * Passes the errCode query value of the launching URI to the ResultListener that PayManager holds
 * under "aliMinPay", then closes.
 */
package com.zk.app.park.aliapi;

import android.app.Activity;
import android.os.Bundle;

import app.pay.PayManager;

import callback.ResultListener;

import com.zk.app.api.AppContextUtil;

import java.util.HashMap;

public class AlipayMiniCallbackActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            String errCode = getIntent().getData().getQueryParameter("errCode");
            HashMap<String, ResultListener> callbacks = PayManager.instance.callbacks;
            // Because it is removed, a repeated return finds no listener.
            ResultListener callback = callbacks == null ? null : callbacks.remove("aliMinPay");
            if (callback != null) {
                callback.setResult(errCode);
            }
        } catch (Exception e) {
            // A missing data URI throws before this point and is only logged, and finish() still
            // runs.
            AppContextUtil.log(getClass().getName(), e);
        }
        finish();
    }
}
