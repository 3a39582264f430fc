package io.cytanix.navi;

/**
 * Each value is passed to getString as a string resource id.
 */
public abstract class StringResIds {

    public static int bleOffTip = 2131689652;
    public static int bleConnectingTip = 2131689653;
    public static int permissionDeniedTip = 2131689654;
    public static int locationOffTip = 2131689655;
    public static int deviceUnavailableTip = 2131689657;
    public static int bleBusyTip = 2131689658;
    public static int gpsOffTip = 2131689660;

}
