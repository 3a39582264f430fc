/*
 * Receives the X5 web core's two start-up callbacks and writes each to the shared logger under
 * this class's name; nothing else reacts to them.
 */
package io.cytanix.loader;

import com.tencent.smtt.sdk.QbSdk;

/** Logs how the X5 web core started. */
public final class QbInitListener implements QbSdk.PreInitCallback {

    public final AppContext context;

    public QbInitListener(AppContext context) {
        this.context = context;
    }

    @Override
    public void onCoreInitFinished() {
        context.logger.log(QbInitListener.class.getName(), "X5 core ready");
    }

    @Override
    public void onViewInitFinished(boolean x5) {
        // false means pages render in the system web view instead of the X5 one.
        context.logger.log(QbInitListener.class.getName(), x5 ? "X5 web view" : "system web view");
    }
}
