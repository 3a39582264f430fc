/*
 * Keeps the string resource id of the permission-refusal tip in two public static fields, one for
 * each caller's name.
 */
package app.light.base;

/**
 * 权限提示字符串资源 ID (BleHelper calls it noPermissionTip, io.cytanix.navi.BluetoothHelper
 * permissionDeniedTip); a list of the missing permission kinds may be appended to either.
 */
public abstract class BaseStringIds {
    public static int noPermissionTip = com.zk.app.park.R.string.noPermissionTip;
    /**
     * Copied from noPermissionTip once, when the class initializes, so a later assignment to
     * noPermissionTip leaves this field unchanged.
     */
    public static int permissionDeniedTip = noPermissionTip;
}
