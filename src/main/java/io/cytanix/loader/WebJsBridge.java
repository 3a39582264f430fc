/*
 * Exposes zkRequest to page JavaScript and turns a JSON request into a ModuleTask, which is sent
 * through the app bridge for this page. The request keys are a for the module, b for the command,
 * c for a JSON parameter string and d for the callback id. Results reach the listener later, so
 * zkRequest returns null unless the settings cache already holds an answer for the exact request
 * text.
 */
package io.cytanix.loader;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import app.light.base.StringResIds;

import callback.ResultListener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class WebJsBridge {

    public final String pageId;
    public ResultListener callback;

    public WebJsBridge(String pageId, ResultListener callback) {
        this.pageId = pageId;
        this.callback = callback;
    }

    @JavascriptInterface
    public String zkRequest(String paramJson) {
        ResultListener listener = callback;
        String result = null;
        if (listener != null) {
            if (!TextUtils.isEmpty(paramJson)) {
                // identical requests are answered from the cache without dispatching
                if (AppContext.instance.registry.settings.containsKey(paramJson)) {
                    result = (String) AppContext.instance.registry.settings.get(paramJson);
                } else {
                    JSONObject object = JSON.parseObject(paramJson);
                    String module = object.getString("a");
                    String command = object.getString("b");
                    String paramsJson = object.getString("c");
                    String callbackId = object.getString("d");
                    // c carries JSON text rather than an object, so it is parsed a second time; an
                    // absent c gives null params.
                    JSONObject params = paramsJson != null ? JSON.parseObject(paramsJson) : null;
                    ModuleTask request = new ModuleTask(pageId, module, command, params, callbackId, listener);
                    // Without a page id or a command, nothing is sent and the request is answered
                    // at once with the invalidRequest string.
                    if (!TextUtils.isEmpty(pageId) && !TextUtils.isEmpty(command)) {
                        AppContext.instance.bridge.send(1, pageId, command, request);
                    } else {
                        request.onResult(false, false, AppContext.instance.application.getString(StringResIds.invalidRequest));
                    }
                }
            }
        }
        return result;
    }

}
