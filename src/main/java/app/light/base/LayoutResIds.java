/*
 * Layout resource ids, held as static non-final ints and read by field name.
 */
package app.light.base;

/**
 * 布局资源 ID。
 */
public abstract class LayoutResIds {
    public static int layoutMain = 2131427357;
    public static int layoutSub = 2131427358;
}
