/*
 * Lazily created singleton declaring four native methods, which take a byte buffer with its
 * length, four float arrays, a coordinate pair, and string arguments; it loads no library itself,
 * so one must already be loaded before they are called.
 */
package io.cytanix.navi;

public class SensorNative {
    private static SensorNative instance;
    private SensorNative() { }

    public static SensorNative getInstance() {
        if (instance == null) {
            instance = new SensorNative();
        }
        return instance;
    }

    public native void a(byte[] pcm, int length, String session, int scenario);

    public native void b(float[] a, float[] g, float[] m, float[] r);

    public native void c(double latitude, double longitude);

    public native void d(String edgeMac, boolean eager, String session);
}
