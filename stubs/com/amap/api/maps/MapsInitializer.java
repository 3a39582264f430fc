// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): keeps the privacy consent
// the app records.
package com.amap.api.maps;

import android.content.Context;

public final class MapsInitializer {
    public static boolean privacyContains, privacyShown, privacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }
}
