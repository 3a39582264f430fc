/*
 * Shares one AppContext with the rest of the loader and forwards almost everything to
 * context.host, so each method works only once the host is set. The crash path is the only one
 * that touches files, merging JSON log arrays in the logger's directory. config is kept as given
 * for others to read.
 */
package io.cytanix.loader;

import callback.BoolCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Between callers and the handler registry: the host decides whether a request may run, and the
 * task then runs through registry.dispatch. Also carries loading, crash and close events.
 */
public final class LoaderBridge {

    public final AppContext context;
    public JSONObject config;

    public LoaderBridge(AppContext context) {
        this.context = context;
    }

    /** type 1 a web page's request (ModuleTask), 2 Flutter's (ScriptTask), 3 a secure one. */
    public void send(int type, String module, String method, BoolCallback task) {
        // type, module and method pass through unchanged; the host decides whether and when task
        // runs.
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

    /** Adds the crash's pending logs to those of earlier crashes in the log directory's "crash" file. */
    public void reportCrash(String logs) {
        String crashFile = context.logger.getLogDir() + "crash";
        // When the read gives nothing that parses as an array, kept is null and a fresh array
        // starts.
        JSONArray kept = JSON.parseArray((String) new CacheReadLoader(context.fileUtils).load(crashFile));
        if (kept == null) {
            kept = new JSONArray();
        }
        // logs must be JSON array text. Its entries go after the kept ones, so a file holding [a]
        // plus logs [b, c] ends as [a, b, c].
        kept.addAll(JSON.parseArray(logs));
        // The whole file is rewritten on each crash.
        FileUtil.writeTextFile(kept.toJSONString(), crashFile);
    }

    /** Tells the host when the last activity of the stack is gone. */
    public void onActivityDestroyed() {
        // Must run after the destroyed activity has left the holder stack, or the host is never
        // told.
        if (context.activityHolder.getTopHolder() == null) {
            context.host.onClose();
        }
    }
}
