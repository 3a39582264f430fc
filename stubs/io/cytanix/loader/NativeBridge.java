// Stand-in for the app's absent native library behind NativeBridge (event name table, JS interface
// name, JS reply script). What that library holds is hidden and none of it is here: the event table
// maps each code the handlers use to its own number as name (a caller names an event by its code,
// e.g. "102"), the interface name is a neutral one, and the reply script is built from its arguments.
package io.cytanix.loader;

import com.alibaba.fastjson.JSON;

public final class NativeBridge {

    private static final int[] CODES = {
            40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 401, 402,  // BLE: BluetoothBridge, NaviCommandHandler
            50, 51, 52, 53, 54, 55, 56, 57,                    // location and navigation: NaviBridge
            64, 65, 66, 67, 68, 69, 70,                        // map view: MapPlugin
            90, 91, 92, 93, 94,                                // web page: NavigationHandler
            100, 101, 102, 103, 104, 105, 110, 111, 112, 123}; // pay: PayBridgeHandler

    private static final NativeBridge instance = new NativeBridge();

    private NativeBridge() {}

    public static NativeBridge getInstance() {
        return instance;
    }

    /** "code_name,..." with each name the code itself; the same table for both builds. */
    public String getEventCodeTable(boolean production) {
        StringBuilder table = new StringBuilder();
        for (int code : CODES) {
            table.append(table.length() == 0 ? "" : ",").append(code).append('_').append(code);
        }
        return table.toString();
    }

    public String getJsInterfaceName() {
        return "nativeBridge";
    }

    /**
     * A script for WebView.loadUrl that calls the page's window.nativeBridgeReply(module, command,
     * callbackId, finish, wait, result). The caller has already doubled the result's backslashes,
     * so the result goes into a quoted string with only quotes and line ends escaped.
     */
    public String sendResult(String module, String command, String callbackId, String finish, String wait, String result) {
        String body = result == null ? "null" : "'" + result.replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029") + "'";
        return "javascript:window.nativeBridgeReply(" + JSON.toJSONString(module) + "," + JSON.toJSONString(command)
                + "," + JSON.toJSONString(callbackId) + "," + Boolean.parseBoolean(finish) + ","
                + Boolean.parseBoolean(wait) + "," + body + ")";
    }
}
