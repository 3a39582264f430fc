/*
 * Two view ids kept as static ints, copied from R when the class loads.
 */
package res;

/**
 * View ids in the WebActivity layout: the error overlay and its retry button.
 */
public abstract class WebIds {
    public static int errorLayout = com.zk.app.park.R.id.error_layout;
    public static int errorRetry = com.zk.app.park.R.id.error_retry;
}
