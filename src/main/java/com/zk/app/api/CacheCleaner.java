package com.zk.app.api;

import callback.CacheScope;

import io.cytanix.loader.AppContext;
import io.cytanix.loader.MmkvStore;
import io.cytanix.loader.StoreManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

/**
 * Cache cleaner dispatcher.
 *
 * <ul>
 *   <li>"account"      — clears the user store.</li>
 *   <li>"common"       — drops userId and accountName and clears the global store.</li>
 *   <li>"all"          — clears the user store, then does the same as "common".</li>
 *   <li>"onlyLogin"    — removes the plugin-listed keys from the global store
 *       and drops the user references.</li>
 *   <li>"withoutLogin" — clears the user store, then removes global entries
 *       not in the plugin list; without a plugin list it goes on as "common".</li>
 * </ul>
 */
public final class CacheCleaner {

    // ---- singleton ----

    public static final CacheCleaner INSTANCE = new CacheCleaner();

    /**
     * Returns the eagerly created shared instance.
     */
    public static CacheCleaner getInstance() {
        return INSTANCE;
    }

    /**
     * Clears the stores selected by the given scope.
     *
     * @param scope the cache scope enum
     */
    public void clearCacheByScope(CacheScope scope) {
        StoreManager store = AppContext.instance.prefs;
        // Matched against the enum constant name, so the names must match exactly; unknown names
        // change nothing.
        String key = scope.name();

        // "account" clears only the user store; userId, accountName and the global store are kept.
        if ("account".equals(key)) {
            MmkvStore userStore = store.getUserStore();
            if (userStore != null) {
                userStore.store.clearAll();
                store.userStore = null;
            }
            return;
        }
        // "all" clears the user store, then falls through to the "common" step below.
        if ("all".equals(key)) {
            MmkvStore userStore = store.getUserStore();
            if (userStore != null) {
                userStore.store.clearAll();
                store.userStore = null;
            }
        } else if ("onlyLogin".equals(key)) {
            // Remove the plugin-listed keys from the global store.
            if (store.plugins != null && store.plugins.size() > 0) {
                for (String pluginKey : (ArrayList<String>) store.plugins) {
                    MmkvStore.putOrRemove(
                            store.getGlobalStore(), pluginKey, null);
                }
            }
            // Drops only the references; the user store contents are not cleared here.
            store.userStore = null;
            store.userId = null;
            store.accountName = null;
            return;
        } else if ("withoutLogin".equals(key)) {
            MmkvStore userStore = store.getUserStore();
            if (userStore != null) {
                userStore.store.clearAll();
                store.userStore = null;
            }
            // Also clear any global entry not in the plugin list.
            if (store.plugins != null && store.plugins.size() > 0) {
                Map global = MmkvStore.toJsonObject(store.getGlobalStore());
                if (global != null && global.size() > 0) {
                    Iterator iter = global.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String entryKey = (String) entry.getKey();
                        if (!store.plugins.contains(entryKey)) {
                            MmkvStore.putOrRemove(
                                    store.getGlobalStore(), entryKey, null);
                        }
                    }
                }
                return;
            }
        } else if (!"common".equals(key)) {
            return;
        }
        // "common", and "all" or "withoutLogin" reaching here.
        store.userId = null;
        store.accountName = null;
        store.getGlobalStore().store.clearAll();
    }
}
