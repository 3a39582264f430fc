package com.zk.app.api;

import callback.ResultCallback;

import app.torrilio.bridge.TorriLioManager;

import java.util.Map;

/**
 * Facade over the shared {@link TorriLioManager} instance.
 */
public final class LoaderFacade {

    /** Singleton instance. */
    public static final LoaderFacade INSTANCE = new LoaderFacade();

    /** Returns the singleton instance. */
    public static LoaderFacade getInstance() {
        // Returns the eagerly created shared instance.
        return INSTANCE;
    }

    /**
     * Installs a new {@link TorriLioManager} as the shared instance.
     *
     * @param menuSize     the capsule menu's font size
     * @param menuColor    the capsule menu's font color
     * @param menuWeight   the capsule menu's font weight
     * @param homeActivity the activity the home button returns to
     */
    public void initLoader(String menuSize, String menuColor,
                           String menuWeight,
                           Class homeActivity) {
        // Each call replaces the shared manager. invokeRequest and shutdown use whatever
        // TorriLioManager.instance holds at call time.
        TorriLioManager.instance = new TorriLioManager(menuSize, menuColor, menuWeight,
                homeActivity);
    }

    /**
     * Forwards a request to the shared {@link TorriLioManager}.
     *
     * @param id       the mini-program id
     * @param path     the second string handed to TorriLioManager
     * @param params   optional parameters map
     * @param scene    the scene the mini-program is opened from
     * @param callback completion callback
     */
    public void invokeRequest(String id,
                              String path,
                              Map params,
                              String scene,
                              ResultCallback callback) {
        // Parameters are passed through unchanged; results arrive through the callback.
        TorriLioManager.instance
                .request(id, path, params, scene, callback);
    }

    /**
     * Shuts down the shared {@link TorriLioManager}.
     */
    public void shutdown() {
        TorriLioManager.instance.shutdown();
    }
}
