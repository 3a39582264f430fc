// Stand-in for the X5 web SDK (com.tencent.tbs:tbssdk). Its engine is a native core it downloads from
// Tencent's servers; without it the SDK falls back to Android's WebView, and its WebView still starts
// the core-download check (it runs the device's getprop and asks Tencent's config server). The
// stand-in hands on to Android's WebView alone.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.os.Bundle;

/** X5 set-up: with no X5 core to load, the start reports Android's own web view. */
public final class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean x5);
    }

    /** The real SDK sends the user id with its server requests; there is no server here. */
    public static void setUserID(Context context, Bundle bundle) {
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        // Both callbacks run at once on the caller's thread; X5 calls them later, once set-up
        // ends.
        if (callback != null) {
            callback.onCoreInitFinished();
            callback.onViewInitFinished(false);
        }
    }
}
