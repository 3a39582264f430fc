/*
 * Shows toasts on the main thread and cancels the previous one, so only one toast is visible at a
 * time; it also posts work to a handler. Construction installs CrashHandler as the default
 * uncaught exception handler and sets defaults for the limit and the whitelist.
 */
package io.cytanix.loader;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public final class ToastHelper {

    public final int limit;
    public final ArrayList whitelist;

    public Handler handler;
    public ExecutorService executor;
    public Toast toast;

    public final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    public final void showToast(Object info, int duration) {
        if (info == null) {
            return;
        }

        String content;
        if (info instanceof String) {
            content = (String) info;
        } else {
            content = info.toString();
        }

        // Toasts are built on the main thread; calls from other threads post the same steps to the
        // handler.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(AppContext.instance.application, content, duration);
            toast.show();
        } else {
            runOnMain(() -> {
                if (toast != null) {
                    toast.cancel();
                }
                toast = Toast.makeText(AppContext.instance.application, content, duration);
                toast.show();
            });
        }
    }

    /**
     * The constructor may already have bound the handler to the constructing thread's looper. Only
     * when no handler exists does this create one on the main looper.
     */
    public final void runOnMain(Runnable runnable) {
        if (handler == null) {
            Looper looper = Looper.getMainLooper();
            if (looper != null) {
                handler = new Handler(looper);
                handler.post(runnable);
            } else {
                // The runnable runs inline only when no main looper exists.
                runnable.run();
            }
        } else {
            handler.post(runnable);
        }
    }

    public ToastHelper(int limit, ArrayList whitelist) {
        // A zero or negative limit becomes 5; for example, -1 gives 5 and 3 stays 3.
        this.limit = limit <= 0 ? 5 : limit;
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new Handler(looper);
        }
        // Creating this object replaces the default uncaught exception handler for every thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler());
        if (whitelist == null) {
            // A null whitelist becomes an empty list.
            whitelist = new ArrayList();
        }
        this.whitelist = whitelist;
    }

}
