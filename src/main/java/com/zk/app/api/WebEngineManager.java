package com.zk.app.api;

import android.app.Application;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import app.light.base.BaseEventHandler;
import app.light.base.BaseMethodHandler;
import app.light.base.StringResIds;

import callback.BoolCallback;
import callback.ModuleHost;
import callback.ResultCallback;
import callback.TokenProvider;

import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.QbSdk;

import io.cytanix.loader.AppContext;
import io.cytanix.loader.DefaultEventHandler;
import io.cytanix.loader.FileUtil;
import io.cytanix.loader.HandlerRegistry;
import io.cytanix.loader.QbInitListener;
import io.cytanix.loader.ScriptTask;
import io.cytanix.loader.WebPanel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Facade over the loader's AppContext: request dispatch, web sessions,
 * request/response listeners, cache directories and app callbacks.
 */
public final class WebEngineManager {

    // ---- WebPanel sessions by cache key ----
    public final HashMap sessions = new HashMap<String, WebPanel>();

    // ---- Singleton instance ----
    public static final WebEngineManager INSTANCE = new WebEngineManager();

    /**
     * Each callback field holds one listener; a setter call replaces the previous one.
     */
    public TokenProvider tokenProvider;
    public BoolCallback loginCallback;
    public BoolCallback initCallback;
    public BoolCallback updateCallback;
    public final ArrayList pendingRequests = new ArrayList();
    /**
     * Filled by addPendingCallback and emptied by initWebEngine.
     */
    public final ArrayList pendingCallbacks = new ArrayList();
    public final HashMap<JSONObject, ResultCallback> userSessions = new HashMap<>();
    public final HashMap webSessions = new HashMap();

    /** Returns the INSTANCE singleton. */
    public static WebEngineManager getInstance() {
        return INSTANCE;
    }

    /** Removes a request listener from the handler registry. */
    public void removeRequestListener(BaseMethodHandler handler) {
        // Reads AppContext.instance, so initialize must have run first; a null handler is
        // ignored.
        HandlerRegistry storage = AppContext.instance.registry;
        if (handler != null) {
            storage.preHandlers.remove(handler);
        }
    }

    /** Removes a response listener from the handler registry. */
    public void removeResponseListener(BaseEventHandler handler) {
        HandlerRegistry storage = AppContext.instance.registry;
        if (handler != null) {
            storage.handlers.remove(handler);
        }
    }

    /** Forwards a login success event through the login callback. */
    public void notifyLoginSuccess(JSONObject result) {
        BoolCallback cb = loginCallback;
        if (cb != null) {
            cb.onComplete(true, result);
        }
    }

    /** Removes and destroys a WebPanel session cached by its cache key. */
    public void removeSession(String cacheKey) {
        // Removes the entry before destroying, so a missing key is a no-op.
        WebPanel session = (WebPanel) sessions.remove(cacheKey);
        if (session != null) {
            session.destroyWebView();
        }
    }

    /** Base directory followed by "s/". */
    public String getSessionDirectory() {
        // Concatenated without a separator: a base of "/r/" gives "/r/s/", so the base must end
        // with a separator for this to be a subdirectory.
        return getBaseDirectory() + "s/";
    }

    /** Base directory as reported by the AppContext logger. */
    public final String getBaseDirectory() {
        AppContext ctx = AppContext.instance;
        return ctx.logger.getLogDir();
    }

    /** Base directory followed by "u/". */
    public String getUserDirectory() {
        return getBaseDirectory() + "u/";
    }

    /** Base directory followed by "w/". */
    public String getWebDirectory() {
        return getBaseDirectory() + "w/";
    }

    /** Dispatches a request (type 2); fails the callback when module or method is empty. */
    public void sendRequest(String module, String method, JSONObject params,
                            ResultCallback callback) {
        // The task is built before the check so an empty module or method is reported through the
        // same callback. That report arrives synchronously with (false, false, message).
        AppContext ctx = AppContext.instance;
        ScriptTask request = new ScriptTask(module, method, params, callback);
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(method)) {
            ctx.bridge.send(2, module, method, request);
        } else {
            request.onResult(false, false,
                    ctx.application.getString(StringResIds.error_unknown_destination));
        }
    }

    /** Hands the request straight to the handler registry. */
    public boolean trySendRequest(String module, String method, JSONObject params,
                                  ResultCallback callback) {
        // No empty check here; the registry's return value is passed through.
        AppContext ctx = AppContext.instance;
        return ctx.registry.dispatch(module, method, params, callback);
    }

    /** Same as sendRequest, but dispatches with type 3. */
    public void sendSecureRequest(String module, String method, JSONObject params,
                                  ResultCallback callback) {
        AppContext ctx = AppContext.instance;
        ScriptTask request = new ScriptTask(module, method, params, callback);
        if (!TextUtils.isEmpty(module) && !TextUtils.isEmpty(method)) {
            ctx.bridge.send(3, module, method, request);
        } else {
            request.onResult(false, false,
                    ctx.application.getString(StringResIds.error_unknown_destination));
        }
    }

    /**
     * Creates the shared AppContext and registers a DefaultEventHandler
     * as response listener.
     */
    public void initialize(Application application,
                           ModuleHost moduleHost,
                           String logName,
                           boolean debug,
                           boolean logEnabled,
                           int threads,
                           ArrayList plugins,
                           String launcherName,
                           Class webActivity, ArrayList whitelist) {
        // Replaces the shared context on every call. Every other method reads
        // AppContext.instance, so this must run first.
        AppContext context = new AppContext(application, moduleHost,
                logName,
                debug, logEnabled, threads,
                plugins, launcherName, webActivity, whitelist);
        AppContext.instance = context;

        // Add the handler unless that very instance is already registered.
        HandlerRegistry storage = context.registry;
        DefaultEventHandler defaultHandler = new DefaultEventHandler();
        for (BaseEventHandler existing : storage.handlers) {
            if (existing == defaultHandler) {
                return;
            }
        }
        storage.handlers.add(defaultHandler);
    }

    /**
     * Runs FileUtil.ensureParentDirectory on the base, web, user and
     * session directories.
     */
    public void createCacheDirectories() {
        // Called for the base, web, user and session paths in that order.
        FileUtil.ensureParentDirectory(getBaseDirectory());
        FileUtil.ensureParentDirectory(getWebDirectory());
        FileUtil.ensureParentDirectory(getUserDirectory());
        FileUtil.ensureParentDirectory(getSessionDirectory());
    }

    /**
     * Configures the bridge, passes the device id to QbSdk, starts the X5
     * environment and runs the pending callbacks.
     */
    public void initWebEngine() {
        AppContext context = AppContext.instance;
        // The bridge is configured before QbSdk setup and before the pending callbacks run.
        context.bridge.configure(context.logger.getBridgeConfig());

        String androidId;
        // A failure reading or passing the device id is only logged; X5 initialisation still runs.
        try {
            Bundle bundle = new Bundle();
            androidId = Settings.System.getString(
                    context.application.getContentResolver(), "android_id");
            bundle.putString("serial", androidId);
            QbSdk.setUserID(context.application, bundle);
        } catch (Exception cause) {
            context.logger.log(AppContext.class.getName(), cause);
        }

        QbSdk.initX5Environment(context.application,
                new QbInitListener(context));

        // Each pending callback gets (true, null) once, independent of what QbInitListener
        // receives. Callbacks added later wait for the next call.
        for (BoolCallback callback : (ArrayList<BoolCallback>) pendingCallbacks) {
            callback.onComplete(true, null);
        }
        pendingCallbacks.clear();
    }

    /** Takes the cached session for the key, or creates a new one with its web view. */
    public WebPanel getOrCreateSession(String cacheKey, String initialUrl,
                                       String userId) {
        // The session is taken out of the map, so a later call with the same key builds a new one
        // unless it is put back.
        WebPanel session = (WebPanel) sessions.remove(cacheKey);
        if (session == null) {
            session = new WebPanel(cacheKey);
            session.createWebView(AppContextUtil.getApplication(), initialUrl);
        }
        return session;
    }

    /** Creates, caches and loads a session for the key unless one is cached already. */
    public void createSessionIfAbsent(String cacheKey, String initialUrl,
                                      String userId) {
        // A cached session is left as is; initialUrl is used only when a new session is created.
        WebPanel session = (WebPanel) sessions.get(cacheKey);
        if (session == null) {
            session = new WebPanel(cacheKey);
            sessions.put(cacheKey, session);
            session.createWebView(AppContextUtil.getApplication(), initialUrl);
        }
    }

    /** Adds a request listener unless it is already registered. */
    public void addRequestListener(BaseMethodHandler handler) {
        AppContext ctx = AppContext.instance;
        HandlerRegistry storage = ctx.registry;
        if (handler != null) {
            // Duplicates are detected by identity, not equals.
            for (BaseMethodHandler existing : storage.preHandlers) {
                if (existing == handler) return;
            }
            storage.preHandlers.add(handler);
        }
    }

    /** Adds a response listener unless it is already registered. */
    public void addResponseListener(BaseEventHandler handler) {
        AppContext ctx = AppContext.instance;
        HandlerRegistry storage = ctx.registry;
        if (handler != null) {
            for (BaseEventHandler existing : storage.handlers) {
                if (existing == handler) return;
            }
            storage.handlers.add(handler);
        }
    }

    /** Adds a callback that initWebEngine runs and then discards. */
    public void addPendingCallback(BoolCallback callback) {
        pendingCallbacks.add(callback);
    }

    /** Sets the provider used by provideToken. */
    public void setTokenProvider(TokenProvider tokenProvider) {
        this.tokenProvider = tokenProvider;
    }

    /** Sets the callback used by notifyLoginSuccess. */
    public void setLoginCallback(BoolCallback loginCallback) {
        this.loginCallback = loginCallback;
    }

    /** Sets the callback used by notifyInitFailure. */
    public void setInitCallback(BoolCallback initCallback) {
        this.initCallback = initCallback;
    }

    /** Sets the callback used by notifyUpdate. */
    public void setUpdateCallback(BoolCallback updateCallback) {
        this.updateCallback = updateCallback;
    }

    /** Puts a key/value pair into the handler registry settings. */
    public void putConfig(String key, String value) {
        AppContext.instance.registry.settings.put(key, value);
    }

    /** Asks the token provider for a token, or returns null without one. */
    public String provideToken(boolean flag, String account) {
        // Returns null without a provider, so callers must handle a missing token.
        TokenProvider provider = tokenProvider;
        if (provider != null) {
            return provider.getToken(flag, account);
        }
        return null;
    }

    /** Passes the values to the update callback, if set. */
    public void notifyUpdate(boolean success, String message) {
        BoolCallback cb = this.updateCallback;
        if (cb != null) {
            cb.onComplete(success, message);
        }
    }

    /** Reports failure to the init callback, if set. */
    public void notifyInitFailure() {
        BoolCallback cb = this.initCallback;
        if (cb != null) {
            cb.onComplete(false, null);
        }
    }
}
