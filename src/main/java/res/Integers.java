/*
 * Three integer resource ids, kept as static ints copied from R when the class loads, for callers
 * to resolve.
 */
package res;

/**
 * Integer resource ids read by AppPushManager.
 */
public abstract class Integers {
    public static int debugEnabled = com.zk.app.park.R.integer.debug_enabled;
    public static int logEnabled = com.zk.app.park.R.integer.log_enabled;
    public static int clearCacheOnUpdate = com.zk.app.park.R.integer.clear_cache_on_update;
}
