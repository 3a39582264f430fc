/*
 * Android string resource ids kept in mutable static ints; BluetoothHelper passes
 * deviceUnavailableTip and bleBusyTip to getString for its connect errors.
 */
package io.cytanix.navi;

public abstract class StringResIds {

    public static int disconnectedTip = 2131689652;
    public static int discoverFailedTip = 2131689653;
    public static int requestFailedTip = 2131689654;
    public static int serviceMissingTip = 2131689655;
    public static int deviceUnavailableTip = 2131689657;
    public static int bleBusyTip = 2131689658;
    public static int scanNotRunningTip = 2131689660;

}
