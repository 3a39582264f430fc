/*
 * Static int copied from the generated R class when this class loads.
 */
package res;

/**
 * Drawable resource id of the loading overlay's progress indicator.
 */
public abstract class Indicators {
    public static int loading = com.zk.app.park.R.drawable.ic_loading;
}
