// Stand-in for the Huawei HMS push SDK's message service. The push server starts the app's
// subclass with a new token; here a start intent carrying EXTRA_TOKEN hands it to onNewToken.
package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class HmsMessageService extends Service {

    public static final String EXTRA_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String token = intent == null ? null : intent.getStringExtra(EXTRA_TOKEN);
        if (token != null) {
            onNewToken(token, intent.getExtras());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onNewToken(String token, Bundle bundle) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
