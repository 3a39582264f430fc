/*
 * Entry screen that launches the Flutter host activity and then closes itself in every path. When
 * AppContextUtil reports debug, it also asks for storage write permission. If the permission is
 * granted, an intent data string starting with __U is passed to the loader as an id and an
 * optional password, and only failed loads are logged. If the permission is denied, a toast is
 * shown instead.
 */
package com.zk.app.park;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import app.light.base.BaseLightActivity;

import com.zk.app.api.AppContextUtil;
import com.zk.app.api.FlutterChannelManager;
import com.zk.app.api.LoaderFacade;
import com.zk.app.api.NavigationHelper;

public class SplashActivity extends BaseLightActivity {

    /**
     * Completion callback for the loader request; success and done are not used further, and the
     * tag is logged only on failure.
     */
    public final void onOpenResult(boolean success, boolean done, Object tag) {
        if (!success) {
            AppContextUtil.log(getClass().getName(), tag);
        }
    }

    /**
     * Permission callback; result is not read, only ok decides the branch.
     */
    public final void onPermissionResult(boolean ok, Object result) {
        if (ok) {
            LoaderFacade.getInstance().shutdown();

            String dataString = getIntent().getDataString();
            if (!TextUtils.isEmpty(dataString)) {
                if (dataString.startsWith("__U")) {
                    String id = dataString;
                    String password = null;

                    // The string is split only when it has exactly one colon: "__Uabc:pw" gives id
                    // "__Uabc" and password "pw", while "__Uabc" or "__Ua:b:c" keeps the whole
                    // string as id and leaves password null.
                    String[] split = dataString.split(":");
                    if (split.length == 2) {
                        id = split[0];
                        password = split[1];
                    }

                    LoaderFacade.getInstance().invokeRequest(id, password, null,
                        "1000", (success, done, tag) -> onOpenResult(success, done, tag));
                }
            }
        } else {
            AppContextUtil.getInstance().showToast("存储权限被禁用了，部分功能将无法使用");
        }
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            // Already running in an existing task; don't launch again
            finish();
            return;
        }

        // 启动代码
        FlutterChannelManager.getInstance().launchEngineActivity(this, ZkFlutterActivity.class);

        // 提前打开权限
        if (AppContextUtil.getInstance().isDebug()) {
            NavigationHelper.getInstance().requestPermission("android.permission.WRITE_EXTERNAL_STORAGE",
                    (ok, result) -> onPermissionResult(ok, result));
        }
        // Reached whether or not the permission request was made, so the splash never stays on
        // screen.
        finish();
    }
}
