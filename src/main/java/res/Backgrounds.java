/*
 * Static int copied from the generated R class when this class loads.
 */
package res;

/**
 * Drawable resource id of the loading overlay's background.
 */
public abstract class Backgrounds {
    public static int loading = com.zk.app.park.R.drawable.bg_loading;
}
