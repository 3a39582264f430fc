/*
 * Forwards an Activity's result, resume, destroy and permission callbacks to an ActivityHelper
 * built for it, doing the same work BaseLightActivity does in its own overrides. After onDestroy
 * the helper is null and every method does nothing.
 */
package app.light.base;

import android.app.Activity;
import android.content.Intent;

import callback.ActivityResultCallback;
import callback.LightActivityHost;

import io.cytanix.loader.ActivityHelper;

public final class ActivityLightBridge {

    public ActivityHelper loader;

    public ActivityLightBridge(Activity activity, LightActivityHost callback) {
        loader = new ActivityHelper(activity, callback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (loader != null && loader.resultCallbacks != null) {
            // Callbacks are keyed by the request code as a string, so 42 becomes "42", and each is
            // removed on lookup so it fires at most once.
            ActivityResultCallback callback = (ActivityResultCallback) loader.resultCallbacks.remove(requestCode + "");
            if (callback != null) {
                callback.onActivityResult(resultCode, data);
            }
        }
    }

    public void onResume() {
        if (loader != null) {
            // Registration happens on every resume, not once at creation.
            loader.register();
        }
    }

    public void onDestroy() {
        if (loader != null) {
            loader.destroy();
            loader = null;
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (loader != null) {
            loader.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void keepViews() {
        if (loader != null) {
            loader.keepViews = true;
        }
    }
}
