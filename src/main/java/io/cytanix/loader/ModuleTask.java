package io.cytanix.loader;

import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;

import callback.BoolCallback;
import callback.ResultCallback;
import callback.ResultListener;
import app.light.base.StringResIds;

import java.util.Map;

/**
 * Like ScriptTask, but results go back through NativeBridge, addressed by module, command and
 * callbackId.
 */
public final class ModuleTask implements BoolCallback, ResultCallback {

    public final String tag, module, command;
    public JSONObject params;
    public final String callbackId;
    public ResultListener callback;

    public ModuleTask(String tag, String module, String command, JSONObject params, String callbackId, ResultListener callback) {
        this.tag = tag;
        this.module = module;
        this.command = command;
        this.params = params;
        this.callbackId = callbackId;
        this.callback = callback;
    }

    @Override
    public final void onComplete(boolean success, Object result) {
        if (success) {
            if ("log".equals(command)) {
                if (AppContext.instance.logger.debug && params != null) {
                    String tag = this.tag + "_" + params.get("tag");
                    Object msg = params.get("msg");
                    AppContext.instance.logger.log(tag, msg);
                    AppContext.instance.logger.write("w", tag + "：" + msg + "\n\n");
                }
                params = null;
                onResult(false, false, null);

            } else {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    execute();
                } else {
                    AppContext.instance.toastHelper.runOnMain(this::execute);
                }
            }

        } else {
            params = null;
            onResult(false, false, result instanceof String ? result : "" + result);
        }
    }

    @Override
    public final void onResult(boolean finish, boolean wait, final Object result) {
        if (callback == null) {
            return;
        }
        // An empty or "0" callbackId means no reply is expected, so the listener only gets null.
        if (TextUtils.isEmpty(callbackId) || "0".equals(callbackId)) {
            callback.setResult(null);
            callback = null;

        } else if (finish || wait || result != null && !AppContext.instance.application.getString(StringResIds.noResult).equals(result)) {
            // backslashes are doubled before the result is passed on
            String resultString;
            if (result instanceof JSONObject) {
                resultString = ((JSONObject) result).toJSONString();
                // The regex matches one backslash and the replacement writes two, so a\b becomes
                // a\\b. Other result types are passed unescaped, and null becomes "null".
                resultString = resultString.replaceAll("\\\\", "\\\\\\\\");
            } else if (result instanceof Map) {
                resultString = new JSONObject((Map) result).toJSONString();
                resultString = resultString.replaceAll("\\\\", "\\\\\\\\");
            } else {
                resultString = "" + result;
            }

            // finish and wait are sent as "true"/"false" strings, and the bridge's return value
            // becomes the listener's result.
            callback.setResult(NativeBridge.getInstance().sendResult(module, command, callbackId,
                Boolean.toString(finish), Boolean.toString(wait), resultString));
            // While waiting, the listener is kept for later results.
            if (wait) {
                return;
            }
            callback = null;

        } else {
            callback.setResult(null);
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
            // Commands that no registered handler accepts are answered with the notSupported text.
            onResult(false, false, AppContext.instance.application.getString(StringResIds.notSupported));

        } catch (Exception ex) {
            AppContext.instance.logger.log(ModuleTask.class.getName(), ex);
            onResult(false, false, ex.toString());
        }
        params = null;
    }
}
