// Stand-in for the Alipay authorization SDK (it opens the Alipay app and blocks until the user is
// done). No Alipay app is present here, so authV2 answers resultStatus 6001 (user cancelled) unless
// a test set the next answer with setNextResult.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class AuthTask {

    private static Map<String, String> nextResult;

    /**
     * The activity is ignored in this stub; Alipay's AuthTask opens the Alipay app from it.
     */
    public AuthTask(Activity activity) {}

    /** Test hook: the answer of the next authV2 call only. */
    public static synchronized void setNextResult(Map<String, String> result) {
        nextResult = result;
    }

    public Map<String, String> authV2(String authInfo, boolean showLoading) {
        synchronized (AuthTask.class) {
            Map<String, String> result = nextResult;
            nextResult = null;
            return result != null ? result : PayTask.cancelled();
        }
    }
}
