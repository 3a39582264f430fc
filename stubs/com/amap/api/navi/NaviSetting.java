// Stand-in for AMap's navi SDK (Android-only, a native navigation engine): the privacy consent (the engine
// refuses to start without it) and the engine's screen setting (the route screen keeps the screen on).
package com.amap.api.navi;

import android.content.Context;

public class NaviSetting {
    static boolean privacyContains, privacyShown, privacyAgreed;
    boolean screenAlwaysBright;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public void setScreenAlwaysBright(boolean on) {
        screenAlwaysBright = on;
    }
}
