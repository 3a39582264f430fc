/*
 * Wraps one WebPanel for a screen. The constructor makes the panel, createView builds its web
 * view, attachCallback sets the listener, marks the panel ready and completes any waiting task,
 * and destroy tears the web view down and drops the panel. After that, createView, loadUrl, goBack
 * and the getters return null or false, or do nothing.
 */
package com.zk.app.api;

import android.content.Context;
import android.view.View;

import callback.WebEventListener;

import com.tencent.smtt.sdk.WebView;

import io.cytanix.loader.WebPanel;

/**
 * Web view holder — lets Activities/Fragments hold a WebPanel and
 * manage its web view lifecycle.
 */
public final class WebViewHolder {

    public WebPanel panel;

    public WebViewHolder(String cacheKey) {
        panel = new WebPanel(cacheKey);
    }

    public View createView(Context context, String url) {
        if (panel != null) {
            return panel.createWebView(context, url);
        }
        return null;
    }

    public void attachCallback(WebEventListener callback) {
        panel.session = callback;
        panel.ready = true;
        // A task already waiting on the panel is completed as a success once a listener is
        // attached, then cleared so it does not run twice.
        if (panel.task != null) {
            panel.task.onResult(true, false, null);
            panel.task = null;
        }
    }

    public void loadUrl(String url) {
        if (panel == null) return;
        WebView webView = panel.webView;
        if (webView == null || url == null) return;
        webView.loadUrl(url);
    }

    public boolean goBack() {
        if (panel == null || panel.webView == null) return false;
        if (panel.webView.canGoBack()) {
            panel.webView.goBack();
            return true;
        }
        return false;
    }

    public View getWebView() {
        return panel != null ? panel.webView : null;
    }

    public String getCacheKey() {
        return panel != null ? panel.cacheKey : null;
    }

    public void destroy() {
        if (panel != null) {
            panel.destroyWebView();
            panel = null;
        }
    }
}
