package io.cytanix.loader;

import android.app.Application;

import callback.ModuleHost;

import java.util.ArrayList;

/**
 * The loader's shared context: WebEngineManager.initialize builds one and keeps it in instance.
 */
public final class AppContext {

    public static AppContext instance;

    public final Application application;
    public final ModuleHost host;
    public final ErrorReporter logger;
    public final ActivityStack activityHolder;
    public final StoreManager prefs;
    public final FileUtil fileUtils;
    public final ToastHelper toastHelper;
    public final HandlerRegistry registry;
    public final LoaderBridge bridge;
    public final SystemUtils systemUtils;
    /** Set by the first WebPanel, which wipes web storage once. */
    public boolean initialized;

    /**
     * debug lifts the URL whitelist and logs to logcat; logName names the log directory; threads
     * bounds the task pool (0 or less gives 5); launcherName and webActivity feed the activity
     * stack; whitelist holds the trusted URL prefixes.
     */
    public AppContext(Application application, ModuleHost host, String logName, boolean debug, boolean logEnabled,
                      int threads, ArrayList plugins, String launcherName, Class webActivity, ArrayList whitelist) {
        this.application = application;
        this.host = host;
        logger = new ErrorReporter(logName, debug, logEnabled);
        activityHolder = new ActivityStack(launcherName, webActivity);
        prefs = new StoreManager(application, plugins);
        fileUtils = new FileUtil();
        toastHelper = new ToastHelper(threads, whitelist);
        registry = new HandlerRegistry(!debug);
        bridge = new LoaderBridge(this);
        systemUtils = new SystemUtils();
    }
}
