package res;

/**
 * String resource ids of the WeChat app id (sessionInfoTitle) and mini-program original id
 * (sessionInfoText) that AppPushManager hands to PayManager.
 */
public abstract class Strings {
    public static int sessionInfoTitle = com.zk.app.park.R.string.wx_app_id;
    public static int sessionInfoText = com.zk.app.park.R.string.wx_original_id;
}
