package io.cytanix.loader;

import android.os.Process;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured when this handler is constructed, so it holds whichever handler was installed
     * before.
     */
    public final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    public final void uncaughtException(Thread t, Throwable e) {
        AppContext appContext = AppContext.instance;
        appContext.logger.reportException(true, CrashHandler.class.getName(), "Crash Thread_" + t, e);
        appContext.bridge.reportCrash(appContext.logger.takePendingLogs());
        // Skipping itself avoids recursion. Without a previous handler the process is killed.
        if (defaultHandler != this && defaultHandler != null) {
            defaultHandler.uncaughtException(t, e);
        } else {
            Process.killProcess(Process.myPid());
        }
    }
}
