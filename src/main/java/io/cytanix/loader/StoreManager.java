/*
 * Initializes MMKV with the application, then creates the shared global store and the per-user
 * store lazily on first request.
 */
package io.cytanix.loader;

import android.app.Application;
import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

import java.util.ArrayList;

public final class StoreManager {

    public final ArrayList plugins;

    public MmkvStore globalStore;
    public MmkvStore userStore;
    public String accountName;
    public String userId;

    public StoreManager(Application context, ArrayList plugins) {
        this.plugins = plugins;

        // MMKV is initialized here, before either getter can open an MmkvStore.
        MMKV.initialize(context);
    }

    public final MmkvStore getUserStore() {
        // With no user id this returns null. Once made, the store stays tied to the id it was
        // created with, even if userId changes later.
        if (userStore == null && !TextUtils.isEmpty(userId)) {
            userStore = new MmkvStore(false, "b_" + userId);
        }
        return userStore;
    }

    public final MmkvStore getGlobalStore() {
        if (globalStore == null) {
            globalStore = new MmkvStore(true, "a");
        }
        return globalStore;
    }

}
