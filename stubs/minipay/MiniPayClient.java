// Stand-in for the mini-pay aggregator SDK, which hands the order to a payer app that later opens
// the calling app at its return address with an errCode. No payer app is present here: send posts
// the return "minipay://return?errCode=6001" (cancelled; RETURN_SCHEME must be declared on the app's
// return activity) unless a test set another errCode with setNextResult. Returns false when no
// activity of the app takes the return.
package minipay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

public final class MiniPayClient {

    public static final String RETURN_SCHEME = "minipay";
    public static final String CANCELLED = "6001";

    private static String nextResult;
    private final Activity activity;

    private MiniPayClient(Activity activity) {
        this.activity = activity;
    }

    public static MiniPayClient getInstance(Activity activity) {
        return new MiniPayClient(activity);
    }

    /** Test hook: the errCode the next send returns with, once. */
    public static synchronized void setNextResult(String errCode) {
        nextResult = errCode;
    }

    public boolean send(MiniPayRequest request) {
        String errCode;
        synchronized (MiniPayClient.class) {
            errCode = nextResult != null ? nextResult : CANCELLED;
            nextResult = null;
        }
        final Intent back = new Intent(Intent.ACTION_VIEW,
                Uri.parse(RETURN_SCHEME + "://return?errCode=" + Uri.encode(errCode)))
                .setPackage(activity.getPackageName());
        if (request == null || back.resolveActivity(activity.getPackageManager()) == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                activity.startActivity(back);
            } catch (ActivityNotFoundException e) {
                // the return address went away meanwhile
            }
        });
        return true;
    }
}
