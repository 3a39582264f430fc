/*
 * Holds one queued request in final fields: target, action, JSON data, and the callback that will
 * hear its result.
 */
package callback;

import com.alibaba.fastjson.JSONObject;

/** A request queued for CytanixUniActivity to send when it starts. */
public final class PendingRequest {
    public final String target, action;
    public final JSONObject data;
    public final ResultCallback callback;

    public PendingRequest(String target, String action, JSONObject data, ResultCallback callback) {
        this.target = target;
        this.action = action;
        this.data = data;
        this.callback = callback;
    }
}
