/*
 * Exposes the three map-failure message ids as static ints, copied from the generated R class when
 * this class loads.
 */
package app.location;

/**
 * String resource ids of MapPlugin's screenshot failures.
 */
public abstract class StringResources {
  public static int map_cannot_work = com.zk.app.park.R.string.map_cannot_work;
  public static int map_render_failed = com.zk.app.park.R.string.map_render_failed;
  public static int map_process_exception = com.zk.app.park.R.string.map_process_exception;
}
