// Stand-in for AMap's search SDK (a web service): keeps the privacy consent; searches refuse to start
// (AMapException) until it is shown, included and agreed.
package com.amap.api.services.core;

import android.content.Context;

public class ServiceSettings {
    static boolean privacyContains, privacyShown, privacyAgreed;

    public static void updatePrivacyShow(Context context, boolean isContains, boolean isShow) {
        privacyContains = isContains;
        privacyShown = isShow;
    }

    public static void updatePrivacyAgree(Context context, boolean isAgree) {
        privacyAgreed = isAgree;
    }

    public static void checkPrivacy() throws AMapException {
        if (!(privacyContains && privacyShown && privacyAgreed)) {
            throw new AMapException("privacy terms not agreed");
        }
    }
}
