/*
 * Acts as a short-lived activity. onCreate hands each queued request to WebEngineManager, empties
 * the queue and closes at once unless a file chooser was among the requests. If it stays open, the
 * resume right after creation is ignored, and each later resume schedules finish one second out on
 * uiHandler, which onDestroy cancels.
 */
package io.cytanix.mini;

import android.os.Bundle;
import android.os.Handler;

import app.light.base.BaseLightActivity;

import callback.PendingRequest;

import com.zk.app.api.AppContextUtil;
import com.zk.app.api.WebEngineManager;

/**
 * Replays requests queued in WebEngineManager.pendingRequests; a failing item is logged and the rest
 * still run.
 */
public class CytanixUniActivity extends BaseLightActivity {

    /**
     * True until the resume that directly follows onCreate, which onResume skips, so only a later
     * return to the activity arms the delayed finish.
     */
    public boolean firstResume = true;
    public boolean fileChooserOpened;

    @Override
    public final void onCreate(Bundle state) {
        super.onCreate(state);
        // size() is read on every pass, so a request appended to the list during the loop is also
        // replayed before the clear.
        for (int i = 0; i < WebEngineManager.getInstance().pendingRequests.size(); i++) {
            try {
                PendingRequest item = (PendingRequest) WebEngineManager.getInstance().pendingRequests.get(i);
                // Any queued file chooser keeps the activity open.
                fileChooserOpened |= "openFileChoose".equals(item.action);
                WebEngineManager.getInstance().trySendRequest(item.target, item.action, item.data, item.callback);
            } catch (Exception e) {
                AppContextUtil.log(getClass().getName(), e);
            }
        }
        // Cleared only after the loop, so each request is sent once, and ones whose send threw are
        // dropped as well.
        WebEngineManager.getInstance().pendingRequests.clear();
        // finish right away unless a file chooser was requested
        if (!fileChooserOpened) {
            finish();
        }
    }

    @Override
    public final void onDestroy() {
        if (uiHandler != null) {
            // Dropping pending posts keeps the one-second finish from running after the activity
            // is destroyed.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (firstResume) {
            firstResume = false;
            return;
        }
        if (uiHandler == null) {
            uiHandler = new Handler();
        }
        // Each later resume posts another finish, and the first one to fire closes the activity.
        uiHandler.postDelayed(this::finish, 1000);
    }

    public Handler uiHandler;
}
