package io.cytanix.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Handles a result broadcast for an ActivityHelper: gives the "bundle" extra to the listener, then
 * unregisters the receiver, takes the host off the stack and finishes the activity.
 */
public final class ActivityResultReceiver extends BroadcastReceiver {

    public final ActivityHelper host;

    public ActivityResultReceiver(ActivityHelper host) {
        this.host = host;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (this.host.activity == null) {
            return;
        }

        Bundle bundle = (intent != null) ? intent.getBundleExtra("bundle") : null;
        if (this.host.listener != null) {
            boolean isCurrentActivity = (AppContext.instance.activityHolder.getTopActivity() == this.host.activity);
            // A listener that returns true consumes the result: the activity stays open and the
            // receiver stays registered.
            if (this.host.listener.onInterceptBack(isCurrentActivity, bundle)) {
                return;
            }
        }

        if (this.host.receiver != null) {
            // Unregistered before finishing so the receiver does not outlive the activity.
            this.host.activity.unregisterReceiver(this.host.receiver);
            this.host.receiver = null;
        }
        if (!this.host.removed) {
            this.host.removed = AppContext.instance.activityHolder.removeActivity(this.host);
        }

        if (!this.host.activity.isFinishing()) {
            this.host.activity.finish();
        }
    }

}
