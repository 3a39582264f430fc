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
     * @param appId        the application identifier
     * @param torriLioId      the mini-program identifier
     * @param secret       the third value handed to TorriLioManager
     * @param mainActivity the class handed to TorriLioManager
     */
    public void initLoader(String appId, String torriLioId,
                           String secret,
                           Class mainActivity) {
        // Each call replaces the shared manager. invokeRequest and shutdown use whatever
        // TorriLioManager.instance holds at call time.
        TorriLioManager.instance = new TorriLioManager(appId, torriLioId, secret,
                mainActivity);
    }

    /**
     * Forwards a request to the shared {@link TorriLioManager}.
     *
     * @param action     the action to perform
     * @param path       the second string handed to TorriLioManager
     * @param params     optional parameters map
     * @param identifier an identifier string
     * @param callback   completion callback
     */
    public void invokeRequest(String action,
                              String path,
                              Map params,
                              String identifier,
                              ResultCallback callback) {
        // Parameters are passed through unchanged; results arrive through the callback.
        TorriLioManager.instance
                .request(action, path, params, identifier, callback);
    }

    /**
     * Shuts down the shared {@link TorriLioManager}.
     */
    public void shutdown() {
        TorriLioManager.instance.shutdown();
    }
}
