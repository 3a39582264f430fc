// Stand-in for the Alipay payment SDK (it opens the Alipay app or web cashier and blocks until
// the payer is done). No payer is present here, so payV2 answers resultStatus 6001 (user cancelled)
// unless a test set the next answer with setNextResult.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    private static Map<String, String> nextResult;

    /**
     * The activity is ignored in this stub; Alipay's PayTask uses it to open the Alipay app or its
     * web cashier.
     */
    public PayTask(Activity activity) {}

    /** Test hook: the answer of the next payV2 call only. */
    public static synchronized void setNextResult(Map<String, String> result) {
        nextResult = result;
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            Map<String, String> result = nextResult;
            nextResult = null;
            return result != null ? result : cancelled();
        }
    }

    static Map<String, String> cancelled() {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "user cancelled");
        return result;
    }
}
