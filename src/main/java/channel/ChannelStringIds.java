/*
 * Holds the string resource ids whose texts name the Flutter method channels, event channels and
 * platform view types. The ids are static ints copied from R when the class loads.
 */
package channel;

/**
 * String resource ids of the Flutter channel names and platform view types used by
 * FlutterChannelManager. The tagged, numbered and event prefixes get an index appended.
 */
public abstract class ChannelStringIds {
    /**
     * The method channel that BleTest invokes every call on.
     */
    public static int channel_method = com.zk.app.park.R.string.channel_method;
    public static int channel_method_tagged = com.zk.app.park.R.string.channel_method_tagged;
    public static int channel_method_numbered = com.zk.app.park.R.string.channel_method_numbered;
    /**
     * The event channel BleTest subscribes to before its first call, so stream events reach its
     * root sink.
     */
    public static int channel_event_root = com.zk.app.park.R.string.channel_event_root;
    public static int channel_event_prefix = com.zk.app.park.R.string.channel_event_prefix;
    public static int channel_view_map = com.zk.app.park.R.string.channel_view_map;
    public static int channel_view_simple_map = com.zk.app.park.R.string.channel_view_simple_map;
}
