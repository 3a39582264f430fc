package com.zk.app.api;

import app.pay.PayManager;

/**
 * Installs a new shared PayManager built from the given two strings.
 */
public final class SessionInfoHolder {

    /**
     * Returns the eagerly created shared instance.
     */
    public static SessionInfoHolder getInstance() {
        return INSTANCE;
    }

    /** Replaces PayManager.instance with a new PayManager. */
    public void setSessionInfo(String appId, String originId) {
        // Each call replaces the shared PayManager; holders of the old reference keep using it.
        PayManager.instance = new PayManager(appId, originId);
    }

    public static final SessionInfoHolder INSTANCE = new SessionInfoHolder();
}
