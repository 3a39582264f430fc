// Stand-in for the Heytap (OPPO/realme/OnePlus) push SDK, whose registration goes to a push server.
// Here registration issues a token made from the app key and a random UUID (one per process) and
// answers onRegister on the main thread, as the SDK answers its callers.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.UUID;

public final class HeytapPushManager {

    private static Context context;
    private static String registerId;

    private HeytapPushManager() {}

    /** Push runs only on the vendor's own phones. */
    public static boolean isSupportPush(Context ctx) {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
        return maker.equals("OPPO") || maker.equals("REALME") || maker.equals("ONEPLUS");
    }

    /**
     * The debug flag is ignored here; in the Heytap SDK it turns on the SDK's logging.
     */
    public static void init(Context ctx, boolean debug) {
        context = ctx.getApplicationContext();
    }

    public static void register(Context ctx, String appKey, String appSecret, ICallBackResultService callback) {
        String pkg = ctx.getPackageName();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (context == null || appKey == null || appSecret == null || !isSupportPush(ctx)) {
                callback.onError(-1, "push not initialized or not supported", pkg, null);
                return;
            }
            synchronized (HeytapPushManager.class) {
                if (registerId == null) {
                    registerId = UUID.nameUUIDFromBytes((appKey + ":" + UUID.randomUUID()).getBytes()).toString();
                }
            }
            callback.onRegister(0, registerId, pkg, "success");
        });
    }
}
