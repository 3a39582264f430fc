/*
 * Holds fixed int resource ids that the pay code passes to getString for its failure and cancel
 * messages; the fields are static but not final.
 */
package app.pay;

/** String resource ids used for payment and share results. */
public abstract class ResIds {
    public static int aliPayFailed = 2131689661;
    public static int aliAuthFailed = 2131689662;
    public static int payCancelled = 2131689663;
    public static int unionPayFailed = 2131689664;
    public static int wechatNotInstalled = 2131689665;
    public static int miniAppFailed = 2131689666;
    public static int payFailed = 2131689667;
    public static int shareFailed = 2131689668;
}
