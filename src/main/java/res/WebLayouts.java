/*
 * The single layout id; BaseWebActivity inflates it too.
 */
package res;

/**
 * Layout resource id WebActivity always inflates.
 */
public abstract class WebLayouts {
    public static int webActivity = com.zk.app.park.R.layout.web_activity;
}
