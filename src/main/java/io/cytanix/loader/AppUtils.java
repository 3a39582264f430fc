/*
 * Detects an app update across starts by comparing a versionCode_versionName stamp with the one
 * kept in private shared preferences, and answers through BoolCallback.
 */
package io.cytanix.loader;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

import callback.BoolCallback;

public final class AppUtils {

    /**
     * Answers true when the installed versionCode or versionName differs from the one seen at the
     * last start (false on the first start), with the previous version; then keeps the current one.
     */
    public static void checkPackageUpdate(BoolCallback callback) {
        Application application = AppContext.instance.application;
        String current;
        try {
            PackageInfo info = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            // Example: versionCode 12 and versionName 1.4 give the stamp 12_1.4.
            current = info.versionCode + "_" + info.versionName;
        } catch (Exception ex) {
            AppContext.instance.logger.log(AppUtils.class.getName(), ex);
            // A lookup failure answers (false, null) and leaves the stored stamp untouched.
            callback.onComplete(false, null);
            return;
        }
        SharedPreferences prefs = application.getSharedPreferences("loader_version", Context.MODE_PRIVATE);
        String last = prefs.getString("version", null);
        if (!current.equals(last)) {
            // Written only when the stamp differs from the stored one.
            prefs.edit().putString("version", current).apply();
        }
        // Example: stored 11_1.3 with current 12_1.4 answers (true, 11_1.3); nothing stored
        // answers (false, null); an equal stamp answers (false, 12_1.4).
        callback.onComplete(last != null && !current.equals(last), last);
    }
}
