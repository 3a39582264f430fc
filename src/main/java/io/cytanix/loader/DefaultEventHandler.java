/*
 * Takes no event: handle returns false for every service and code and never calls the callback.
 */
package io.cytanix.loader;

import app.light.base.BaseEventHandler;

import callback.ResultCallback;

import com.alibaba.fastjson.JSONObject;

/** The loader's own event handler; no event code belongs to the loader, so it takes none. */
public final class DefaultEventHandler extends BaseEventHandler {

    @Override
    public boolean handle(String service, int code, JSONObject data, ResultCallback callback) {
        return false;
    }
}
