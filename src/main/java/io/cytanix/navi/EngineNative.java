/*
 * Loads the native anyfishengine library when the class is initialised, and exposes its two native
 * methods through one lazily created instance; a load failure surfaces as an error on first use of
 * the class.
 */
package io.cytanix.navi;

public class EngineNative {

    static {
        System.loadLibrary("anyfishengine");
    }

    private static EngineNative instance;
    private EngineNative() { }

    public static EngineNative getInstance() {
        if (instance == null) {
            instance = new EngineNative();
        }
        return instance;
    }

    public native void a(boolean release, String rawPath, String userPath, String basePath, String sessionId, NaviCallback callback);
    public native void b(String sessionId);
}
