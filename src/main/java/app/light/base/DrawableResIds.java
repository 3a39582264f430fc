/*
 * Drawable resource ids, held as static non-final ints and read by field name.
 */
package app.light.base;

/**
 * 图片资源 ID。
 */
public abstract class DrawableResIds {
    public static int icon = 2131231007;
    public static int iconSelected = 2131231008;
    public static int iconDisabled = 2131231009;
}
