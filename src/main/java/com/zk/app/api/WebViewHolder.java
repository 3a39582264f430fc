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

    public WebPanel loader;

    /**
     * Each holder owns one WebPanel for the given cache key.
     */
    public WebViewHolder(String cacheKey) {
        loader = new WebPanel(cacheKey);
    }

    public View createView(Context context, String url) {
        if (loader != null) {
            // Returns null once destroy has run.
            return loader.createWebView(context, url);
        }
        return null;
    }

    public void attachCallback(WebEventListener callback) {
        // Marks the panel ready and completes a waiting task once with (true, false, null).
        // Clearing it keeps the task from completing again.
        loader.session = callback;
        loader.ready = true;
        if (loader.task != null) {
            loader.task.onResult(true, false, null);
            loader.task = null;
        }
    }

    public void loadUrl(String url) {
        if (loader == null) return;
        WebView panel = loader.webView;
        // No-op without a panel, a web view or a URL.
        if (panel == null || url == null) return;
        panel.loadUrl(url);
    }

    /**
     * Returns true only when history was consumed, so callers can fall back to default back
     * handling on false.
     */
    public boolean goBack() {
        if (loader == null || loader.webView == null) return false;
        if (loader.webView.canGoBack()) {
            loader.webView.goBack();
            return true;
        }
        return false;
    }

    public View getWebView() {
        return loader != null ? loader.webView : null;
    }

    public String getCacheKey() {
        return loader != null ? loader.cacheKey : null;
    }

    public void destroy() {
        if (loader != null) {
            loader.destroyWebView();
            // After this, createView returns null, loadUrl does nothing and goBack returns false.
            loader = null;
        }
    }
}
