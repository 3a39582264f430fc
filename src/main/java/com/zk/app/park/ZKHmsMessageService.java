/*
 * Receives new HMS push tokens, logs each one and forwards it to the push manager under the
 * "huawei" key.
 */
package com.zk.app.park;

import android.os.Bundle;

import com.huawei.hms.push.HmsMessageService;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.AppPushManager;

public class ZKHmsMessageService extends HmsMessageService {

    @Override public void onNewToken(String token, Bundle bundle) {
        AppContextUtil.log("huawei-onNewToken", token);
        AppPushManager.getInstance().onPushToken("huawei", token);
    }
}
