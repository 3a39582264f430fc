// Stand-in for the Huawei HMS push SDK's instance id, whose token comes from a push server.
// Here getToken issues a token made from the app id and a random UUID, one per app id and process.
package com.huawei.hms.aaid;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

public final class HmsInstanceId {

    private static final HashMap<String, String> tokens = new HashMap<>();

    private HmsInstanceId() {}

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    /** Blocks in the SDK until the server answers, so callers run it off the main thread. */
    public String getToken(String appId, String scope) throws Exception {
        if (appId == null || !"HCM".equals(scope)) {
            throw new IllegalArgumentException("bad app id or scope: " + scope);
        }
        synchronized (tokens) {
            String token = tokens.get(appId);
            if (token == null) {
                token = UUID.nameUUIDFromBytes((appId + ":" + UUID.randomUUID()).getBytes()).toString().replace("-", "");
                tokens.put(appId, token);
            }
            return token;
        }
    }
}
