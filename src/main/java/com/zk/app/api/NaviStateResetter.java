package com.zk.app.api;

import io.cytanix.navi.BleScanManager;

/**
 * Replaces the shared BleScanManager with a fresh instance.
 */
public final class NaviStateResetter {

    // ---- singleton ----

    public static final NaviStateResetter INSTANCE = new NaviStateResetter();

    /**
     * Returns the eagerly created shared instance.
     */
    public static NaviStateResetter getInstance() {
        return INSTANCE;
    }

    /**
     * Installs a new BleScanManager as the shared instance.
     */
    public void resetNavigation() {
        // Any state in the previous shared BleScanManager is dropped for callers reading instance
        // afterwards.
        BleScanManager.instance = new BleScanManager();
    }
}
