/*
 * Routes named calls to registered handlers. A name-to-code table is parsed from the native event
 * code string, and two public handler lists are kept: method handlers matched by name and event
 * handlers matched by numeric code. dispatch tries the method handlers first, then the event
 * handlers, and stops at the first one that returns true.
 */
package io.cytanix.loader;

import android.text.TextUtils;

import app.light.base.BaseEventHandler;
import app.light.base.BaseMethodHandler;

import callback.ResultCallback;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public final class HandlerRegistry {

    public final HashMap<String, Integer> codeByName = new HashMap<>();
    public final ArrayList<BaseMethodHandler> preHandlers;
    public final ArrayList<BaseEventHandler> handlers;
    public final HashMap<String, Object> settings;

    public HandlerRegistry(boolean production) {
        // 格式: "code_name,code_name,..."
        String rawRegistry = NativeBridge.getInstance().getEventCodeTable(production);
        if (!TextUtils.isEmpty(rawRegistry)) {
            // An entry such as "12_login" maps login to 12. Entries that do not split into exactly
            // two parts, such as "12_user_login", are skipped. A repeated name keeps its last
            // code, and a non-numeric code throws NumberFormatException out of the constructor.
            for (String entry : rawRegistry.split(",")) {
                String[] parts = entry.split("_");
                if (parts.length == 2) {
                    codeByName.put(parts[1], Integer.parseInt(parts[0]));
                }
            }
        }

        preHandlers = new ArrayList<>();
        handlers = new ArrayList<>();
        settings = new HashMap<>();
        settings.put("cache_sLocation", null);
    }

    public final boolean dispatch(String namespace, String handlerName, JSONObject payload, ResultCallback callback) {
        if (preHandlers.size() > 0) {
            for (BaseMethodHandler handler : preHandlers) {
                if (handler.handle(namespace, handlerName, payload, callback)) {
                    return true;
                }
            }
        }

        // A name missing from the table skips the event handlers entirely, so only method handlers
        // can serve it.
        Integer eventCode = codeByName.get(handlerName);
        if (eventCode != null && handlers.size() > 0) {
            for (BaseEventHandler handler : handlers) {
                if (handler.handle(namespace, eventCode, payload, callback)) {
                    return true;
                }
            }
        }

        return false;
    }

}
