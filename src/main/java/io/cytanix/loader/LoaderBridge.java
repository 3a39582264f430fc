package io.cytanix.loader;

import callback.BoolCallback;

import com.alibaba.fastjson.JSONObject;

/**
 * Between callers and the handler registry: the host decides whether a request may run, and the
 * task then runs through storage.dispatch. Also carries loading, crash and close events.
 */
public final class LoaderBridge {

    public final AppContext context;
    public JSONObject config;

    public LoaderBridge(AppContext context) {
        this.context = context;
    }

    /** type 1 a web page's request (ModuleTask), 2 Flutter's (ScriptTask), 3 a secure one. */
    public void send(int type, String module, String method, BoolCallback task) {
        context.host.onResult(type, module, method, task);
    }

    public void configure(JSONObject config) {
        this.config = config;
    }

    /** Shows the host's loading overlay; stopService hides it. */
    public void report(String desc) {
        context.host.showLoadingOnUi(desc);
    }

    public void stopService() {
        context.host.hideLoading();
    }

    /** Keeps the crash's pending logs in the log directory's "crash" file. */
    public void reportCrash(String logs) {
        FileUtil.writeTextFile(logs, context.logger.getLogDir() + "crash");
    }

    /** Tells the host when the last activity of the stack is gone. */
    public void onActivityDestroyed() {
        if (context.activityHolder.getTopHolder() == null) {
            context.host.onClose();
        }
    }
}
