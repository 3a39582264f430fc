/*
 * Answers navigation events for one web panel. Any event whose receiver key is not the panel's
 * cache key is ignored, so other handlers can take it. Event 90 loads a URL, 91 reloads, 92 goes
 * back or closes the top activity, 93 reports the current URL, and 94 signals when the page is
 * ready. Every handled event answers through the callback and returns true; unknown event keys
 * return false.
 */
package io.cytanix.loader;

import android.app.Activity;
import android.text.TextUtils;

import app.light.base.BaseEventHandler;

import callback.ResultCallback;

import com.alibaba.fastjson.JSONObject;
import com.tencent.smtt.sdk.WebView;
import com.zk.app.api.WebEngineManager;

public final class NavigationHandler extends BaseEventHandler {

    public WebPanel page;

    public NavigationHandler(WebPanel page) {
        this.page = page;
    }

    @Override
    public final boolean handle(String receiverKey, int eventKey, JSONObject jsonObject, ResultCallback callback) {
        // Returning false lets the event reach another handler.
        if (page == null || !page.cacheKey.equals(receiverKey)) {
            return false;
        }

        WebView webView;
        String url;
        switch (eventKey) {
            case 90:
                if (jsonObject != null) {
                    url = jsonObject.getString("url");
                    if (!TextUtils.isEmpty(url)) {
                        webView = page.webView;
                        if (webView != null && url != null) {
                            webView.loadUrl(url);
                        }
                        callback.onResult(true, false, null);
                        return true;
                    }
                }
                // A missing body or an empty url still counts as handled, but the caller gets an
                // error.
                replyError(callback);
                return true;
            case 91:
                webView = page.webView;
                if (webView != null) {
                    webView.reload();
                }
                callback.onResult(true, false, null);
                return true;
            case 92:
                Boolean closed = false;
                webView = page.webView;
                // Back navigation inside the web view comes first; the activity closes only when
                // there is no history.
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    Activity topActivity = AppContext.instance.activityHolder.getTopActivity();
                    if (topActivity != null) {
                        // Removing the session entry keyed by the cache key lets whoever opened
                        // this page receive the request body, and the entry cannot be found again
                        // afterwards.
                        ResultCallback sessionTask = (ResultCallback) WebEngineManager.getInstance().webSessions.remove(page.cacheKey);
                        if (sessionTask != null) {
                            sessionTask.onResult(true, false, jsonObject != null ? jsonObject.toJSONString() : null);
                        }
                        topActivity.finish();
                        closed = true;
                    }
                }

                // closed is true only when the top activity was finished; a back step in the web
                // view reports false.
                callback.onResult(true, false, closed);
                return true;
            case 93:
                webView = page.webView;
                callback.onResult(true, false, webView != null ? webView.getUrl() : null);
                return true;
            case 94:
                if (page.ready) {
                    callback.onResult(true, false, null);
                } else {
                    // Only one waiter is kept: an earlier parked callback is answered with failure
                    // before the new one replaces it.
                    if (page.task != null) {
                        page.task.onResult(false, false, null);
                    }
                    page.task = callback;
                }
                return true;
            default:
                break;
        }
        return false;
    }

}
