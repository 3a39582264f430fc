/*
 * Wraps one MMKV instance, opened by id in single- or multi-process mode, and offers string
 * access. Null or empty keys are ignored on read and write. A null value means removal.
 */
package io.cytanix.loader;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mmkv.MMKV;

public final class MmkvStore {

    public final MMKV store;

    public MmkvStore(boolean multiProcess, String id) {
        store = MMKV.mmkvWithID(id, multiProcess ? MMKV.MULTI_PROCESS_MODE : MMKV.SINGLE_PROCESS_MODE);
    }

    public static JSONObject toJsonObject(MmkvStore store) {
        JSONObject jsonObject = null;
        // Returns null rather than an empty object when the store has no keys; keys whose string
        // read yields null are skipped.
        String[] keys = store.store.allKeys();
        if (keys != null && keys.length > 0) {
            jsonObject = new JSONObject();
            for (String key : keys) {
                String value = store.getString(key);
                if (value != null) {
                    jsonObject.put(key, value);
                }
            }
        }
        return jsonObject;
    }

    public static boolean putOrRemove(MmkvStore store, String key, String value) {
        if (!TextUtils.isEmpty(key)) {
            if (value != null) {
                return store.store.encode(key, value);
            } else {
                if (store.store.containsKey(key)) {
                    store.store.removeValueForKey(key);
                    return true;
                }
            }
        }
        return false;
    }

    public final String getString(String key) {
        if (!TextUtils.isEmpty(key)) {
            return store.decodeString(key, null);
        }
        return null;
    }

}
