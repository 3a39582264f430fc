/*
 * Requests runtime permissions only where the platform supports it; the outcome still arrives
 * through the activity's onRequestPermissionsResult.
 */
package compat;

import android.app.Activity;
import android.os.Build;

/** Runtime permission requests; before API 23 permissions are granted at install. */
public final class PermissionHelper {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // Below API 23 nothing is requested and no result callback follows, so callers must not
        // wait for one there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
