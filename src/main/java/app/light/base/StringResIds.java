/*
 * String resource ids, some fixed as int literals and some read from the generated R when the
 * class is initialized.
 */
package app.light.base;

/**
 * 字符串资源 ID。
 */
public abstract class StringResIds {
    /**
     * The fields are static but not final, so any code may reassign them, and later lookups read
     * the new id.
     */
    public static int stringRes0 = 2131689631;
    public static int stringRes1 = 2131689632;
    public static int stringRes2 = 2131689633;
    public static int stringRes3 = 2131689634;
    /**
     * replyError in both base handlers loads its failure text through this id.
     */
    public static int errorMessage = 2131689635;
    public static int stringRes4 = 2131689636;
    public static int stringRes5 = 2131689637;
    public static int stringRes6 = 2131689638;
    public static int stringRes7 = 2131689639;
    public static int stringRes8 = 2131689642;
    public static int stringRes9 = 2131689669;
    /**
     * Resources without a fixed id, read through the generated R.
     */
    public static int noActivity = com.zk.app.park.R.string.noActivity;
    public static int activityFinished = com.zk.app.park.R.string.activityFinished;
    public static int permissionDenied = com.zk.app.park.R.string.permissionDenied;
    public static int msg_logout = com.zk.app.park.R.string.msg_logout;
    public static int error_unknown_destination = com.zk.app.park.R.string.error_unknown_destination;
    public static int noResult = com.zk.app.park.R.string.noResult;
    public static int notSupported = com.zk.app.park.R.string.notSupported;
    public static int invalidRequest = com.zk.app.park.R.string.invalidRequest;
}
