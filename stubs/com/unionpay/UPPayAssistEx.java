// Stand-in for the UnionPay payment SDK (it starts the UnionPay payment app, which answers the
// calling activity's onActivityResult with request code 10 and the extra "pay_result"). No payment
// app is present here, so startPay returns PLUGIN_NOT_FOUND unless a test set the app's next answer
// with setNextResult ("success", "fail" or "cancel"); then it returns 0 and posts that answer.
package com.unionpay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public final class UPPayAssistEx {

    public static final int PLUGIN_NOT_FOUND = -1;
    public static final int REQUEST_CODE = 10;

    private static String nextResult;

    private UPPayAssistEx() {}

    /** Test hook: what the payment app answers to the next startPay call only. */
    public static synchronized void setNextResult(String payResult) {
        nextResult = payResult;
    }

    /**
     * orderInfo and mode are ignored; the UnionPay SDK hands the order's transaction number and
     * the production or test mode to the payment app.
     */
    public static int startPay(Context context, String spId, String sysProvider, String orderInfo, String mode) {
        final String payResult;
        synchronized (UPPayAssistEx.class) {
            payResult = nextResult;
            nextResult = null;
        }
        if (payResult == null || !(context instanceof Activity)) {
            return PLUGIN_NOT_FOUND;
        }
        final Activity activity = (Activity) context;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method onResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onResult.setAccessible(true);
                onResult.invoke(activity, REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("pay_result", payResult));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        return 0;
    }
}
