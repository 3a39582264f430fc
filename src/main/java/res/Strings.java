/*
 * Two string resource ids kept as static ints, copied from R when the class loads.
 */
package res;

/**
 * String resource ids of the WeChat app id and mini-program original id that AppPushManager hands
 * to PayManager.
 */
public abstract class Strings {
    public static int wxAppId = com.zk.app.park.R.string.wx_app_id;
    public static int wxOriginalId = com.zk.app.park.R.string.wx_original_id;
}
