/*
 * Package-private, lazily created singleton declaring three native methods; it loads no library
 * itself, so one must already be loaded when they run.
 */
package io.cytanix.navi;

class NaviNative {
    private static NaviNative instance;
    private NaviNative() { }

    public static NaviNative getInstance() {
        if (instance == null) {
            instance = new NaviNative();
        }
        return instance;
    }

    public native boolean a(long type);
    public native boolean b(long type);

    public native void c(int mode);
}
