package io.cytanix.loader;

import android.os.Looper;

import com.alibaba.fastjson.JSONObject;

import callback.BoolCallback;
import callback.ResultCallback;
import app.light.base.StringResIds;

/**
 * Runs one script command and forwards its results to callback until a final one is sent.
 */
public final class ScriptTask implements BoolCallback, ResultCallback {

    public final String tag, command;
    public JSONObject params;
    public ResultCallback callback;

    public ScriptTask(String tag, String command, JSONObject params, ResultCallback callback) {
        this.tag = tag;
        this.command = command;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public final void onComplete(boolean success, Object result) {
        if (success) {
            // "log" commands are written only when logging is enabled, and are always answered
            // with null.
            if ("log".equals(command)) {
                if (AppContext.instance.logger.debug && params != null) {
                    String tag = this.tag + "_" + params.get("tag");
                    Object msg = params.get("msg");
                    AppContext.instance.logger.log(tag, msg);
                    AppContext.instance.logger.write("u", tag + "：" + msg + "\n\n");
                }
                params = null;
                onResult(false, false, null);

            } else {
                // execute runs directly on the main thread. From any other thread it is posted
                // through toastHelper.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    execute();
                } else {
                    AppContext.instance.toastHelper.runOnMain(this::execute);
                }
            }

        } else {
            params = null;
            // A failure result is passed on as a string, so null becomes "null".
            onResult(false, false, result instanceof String ? result : "" + result);
        }
    }

    @Override
    public final void onResult(final boolean finish, boolean wait, final Object result) {
        if (callback == null) {
            return;
        }
        // With wait set the callback is kept for further results. Otherwise it is dropped so later
        // sends are ignored. A result equal to the noResult string is treated like null.
        if (wait || finish || result != null && !AppContext.instance.application.getString(StringResIds.noResult).equals(result)) {
            callback.onResult(finish, wait, result);
            if (!wait) {
                callback = null;
            }

        } else {
            callback.onResult(false, false, null);
            callback = null;
        }
    }

    public final void execute() {
        try {
            // true means the registry took the task and will reply through this object's onResult.
            if (AppContext.instance.registry.dispatch(tag, command, params, this)) {
                params = null;
                return;
            }
            onResult(false, false, AppContext.instance.application.getString(StringResIds.notSupported));

        } catch (Exception ex) {
            AppContext.instance.logger.log(ScriptTask.class.getName(), ex);
            onResult(false, false, ex.toString());
        }
        params = null;
    }
}
