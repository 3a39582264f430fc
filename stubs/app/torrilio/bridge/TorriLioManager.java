// Stand-in for a mini-program host SDK, whose runtime (it downloads and runs mini-programs in its own
// screens) is absent. It keeps the host settings it is built with and the list of open mini-programs:
// request opens one (id, path/password, params, scene) and answers success with its id, or failure
// when no id is given; shutdown closes every open mini-program.
package app.torrilio.bridge;

import callback.ResultCallback;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TorriLioManager {

    public static TorriLioManager instance;

    /** Capsule menu font size, color and weight, and the activity its home button returns to. */
    public final String menuSize, menuColor, menuWeight;
    public final Class homeActivity;
    /** Open mini-programs by id; each entry holds path, params and scene. */
    public final LinkedHashMap<String, Map<String, Object>> opened = new LinkedHashMap<>();

    public TorriLioManager(String menuSize, String menuColor, String menuWeight, Class homeActivity) {
        this.menuSize = menuSize;
        this.menuColor = menuColor;
        this.menuWeight = menuWeight;
        this.homeActivity = homeActivity;
    }

    public void request(String id, String path, Map params, String scene, ResultCallback callback) {
        if (id == null || id.isEmpty()) {
            if (callback != null) {
                callback.onResult(false, false, "no mini-program id");
            }
            return;
        }
        Map<String, Object> entry = new HashMap<>();
        entry.put("path", path);
        entry.put("params", params);
        entry.put("scene", scene);
        synchronized (opened) {
            opened.put(id, entry);
        }
        if (callback != null) {
            callback.onResult(true, false, id);
        }
    }

    public void shutdown() {
        synchronized (opened) {
            opened.clear();
        }
    }
}
