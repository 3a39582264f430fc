/*
 * Opens the system content picker through the top ActivityHelper and reports the chosen Uri
 * through a BoolCallback, once per call.
 */
package io.cytanix.loader;

import android.app.Activity;
import android.content.Intent;

import callback.BoolCallback;

/** System screens opened for the loader through the top activity. */
public final class SystemUtils {

    /**
     * Lets the user pick a file (type null means any) and answers (true, Uri), or (false, null)
     * when nothing was picked or no activity is open.
     */
    public void selectFile(String type, String title, BoolCallback callback) {
        ActivityHelper top = AppContext.instance.activityHolder.getTopHolder();
        if (top == null) {
            callback.onComplete(false, null);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(type != null ? type : "*/*");
        // The chooser shows title, and the hook runs once the picker returns.
        top.startActivityForResult(Intent.createChooser(intent, title), (resultCode, data) -> {
            // A cancel, missing data or missing Uri all count as nothing picked and are answered
            // (false, null).
            boolean picked = resultCode == Activity.RESULT_OK && data != null && data.getData() != null;
            callback.onComplete(picked, picked ? data.getData() : null);
        });
    }
}
