// Stand-in for the Xiaomi push SDK's client, whose registration goes to a push server. Here
// registration issues a regId made from the app id and a random UUID (one per process) and, on the
// main thread, hands a "register" command result to each PushMessageReceiver subclass the app's
// manifest declares, as the SDK's broadcast would.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.UUID;

public final class MiPushClient {

    private static String regId;

    private MiPushClient() {}

    public static void registerPush(Context context, String appId, String appKey) {
        if (appId == null || appKey == null) {
            throw new IllegalArgumentException("app id and key are required");
        }
        final Context app = context.getApplicationContext();
        synchronized (MiPushClient.class) {
            if (regId == null) {
                regId = UUID.nameUUIDFromBytes((appId + ":" + UUID.randomUUID()).getBytes()).toString();
            }
        }
        MiPushCommandMessage message = new MiPushCommandMessage("register", 0L, Collections.singletonList(regId), null);
        new Handler(Looper.getMainLooper()).post(() -> deliver(app, message));
    }

    static void deliver(Context context, MiPushCommandMessage message) {
        ActivityInfo[] receivers;
        try {
            receivers = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_RECEIVERS).receivers;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (receivers == null) {
            return;
        }
        for (ActivityInfo info : receivers) {
            try {
                Class<?> type = Class.forName(info.name, true, context.getClassLoader());
                if (PushMessageReceiver.class.isAssignableFrom(type)) {
                    Intent intent = new Intent().setClassName(context, info.name)
                            .putExtra(PushMessageReceiver.EXTRA_COMMAND, message);
                    ((PushMessageReceiver) type.getDeclaredConstructor().newInstance()).onReceive(context, intent);
                }
            } catch (ReflectiveOperationException e) {
                // a declared receiver that can't be loaded gets nothing, as a broadcast would fail it
            }
        }
    }
}
