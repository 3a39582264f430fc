/*
 * Passes a BoolCallback to the loader's package-update check through one shared instance.
 */
package com.zk.app.api;

import callback.BoolCallback;

import io.cytanix.loader.AppUtils;

public final class CallbackRegistry {

    public static final CallbackRegistry instance = new CallbackRegistry();

    public static CallbackRegistry getInstance() {
        return instance;
    }

    public void register(BoolCallback callback) {
        AppUtils.checkPackageUpdate(callback);
    }
}
