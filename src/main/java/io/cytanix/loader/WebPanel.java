/*
 * Builds and tears down one web page view. createWebView configures the view, attaches its
 * clients, syncs cookies, and adds a JavaScript bridge only in debug mode or for whitelisted URL
 * prefixes. It also registers a NavigationHandler in the shared registry so dispatched events
 * reach this page. destroyWebView reverses this and completes any session callback stored under
 * cacheKey, so each panel's two calls should be paired.
 */
package io.cytanix.loader;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.light.base.BaseEventHandler;

import callback.ResultCallback;
import callback.WebEventListener;

import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebStorage;
import com.tencent.smtt.sdk.WebView;
import com.zk.app.api.WebEngineManager;

public final class WebPanel {

    public final String cacheKey;
    public WebView webView;
    public WebJsBridge jsBridge;
    public NavigationHandler eventListener;
    public boolean ready;
    public WebEventListener session;
    public ResultCallback task;

    public WebPanel(String cacheKey) {
        // An empty key becomes "web_" plus the current millisecond count, so two panels created in
        // the same millisecond share a key.
        this.cacheKey = !TextUtils.isEmpty(cacheKey) ? cacheKey : ("web_" + System.currentTimeMillis());
    }

    public final WebView createWebView(Context context, String url) {
        this.webView = new WebView(context, null);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setVerticalScrollBarEnabled(false);

        WebSettings webSettings = this.webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setAppCacheMaxSize(Long.MAX_VALUE);
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setAppCachePath(AppContext.instance.application.getDir("appcache", Context.MODE_PRIVATE).getPath());
        webSettings.setDatabasePath(AppContext.instance.application.getDir("databases", Context.MODE_PRIVATE).getPath());
        webSettings.setGeolocationDatabasePath(AppContext.instance.application.getDir("geolocation", Context.MODE_PRIVATE).getPath());

        // 指定Web视图客户端
        bindWebClients();

        // 同步Session
        CookieSyncManager.createInstance(context);
        // createInstance must come first so getInstance has an instance to return.
        CookieSyncManager.getInstance().sync();

        // 绑定JSBridge（标志未开启时，仅限以受信任前缀开头的地址）
        boolean bridged = false;
        // An empty url never gets the bridge, even in debug mode. Otherwise the debug flag alone
        // is enough, and without it the url must pass matchesUrlPrefix against a whitelist entry.
        if (!TextUtils.isEmpty(url)) {
            bridged = AppContext.instance.logger.debug;
            if (!bridged) {
                for (Object prefix : AppContext.instance.toastHelper.whitelist) {
                    if (matchesUrlPrefix(url, (String) prefix)) {
                        bridged = true;
                        break;
                    }
                }
            }
        }
        if (bridged) {
            // A String the bridge hands back is loaded as a URL while the view exists;
            // destroyWebView clears this callback.
            this.jsBridge = new WebJsBridge(this.cacheKey, content -> {
                if (WebPanel.this.webView != null && (content instanceof String)) {
                    WebPanel.this.webView.loadUrl((String) content);
                }
            });
            String interfaceName = NativeBridge.getInstance().getJsInterfaceName();
            if (this.webView != null) {
                this.webView.addJavascriptInterface(this.jsBridge, interfaceName);
            }
        }

        // 绑定原生事件监听
        this.eventListener = new NavigationHandler(this);
        boolean listening = false;
        // The listener is added only when that same object is not already in the shared list; once
        // added, dispatch can route event codes to this page.
        for (BaseEventHandler handler : AppContext.instance.registry.handlers) {
            if (handler == this.eventListener) {
                listening = true;
                break;
            }
        }
        if (!listening) {
            AppContext.instance.registry.handlers.add(this.eventListener);
        }

        // The shared flag limits this wipe of all web storage to the first panel created while it
        // is false.
        if (!AppContext.instance.initialized) {
            AppContext.instance.initialized = true;
            WebStorage.getInstance().deleteAllData();
        }

        return this.webView;
    }

    public static boolean matchesUrlPrefix(String url, String prefix) {
        if (prefix == null || !url.startsWith(prefix)) {
            return false;
        }
        int schemeEnd = prefix.indexOf("://");
        if (schemeEnd < 0 || prefix.indexOf('/', schemeEnd + 3) >= 0 || url.length() == prefix.length()) {
            return true;
        }
        int index = prefix.length();
        if (url.charAt(index) == ':') {
            int portStart = ++index;
            while (index < url.length() && Character.isDigit(url.charAt(index))) {
                index++;
            }
            if (index == portStart) {
                return false;
            }
            if (index == url.length()) {
                return true;
            }
        }
        char next = url.charAt(index);
        return next == '/' || next == '?' || next == '#';
    }

    public final void destroyWebView() {
        if (this.webView != null) {
            this.webView.destroy();
            this.webView = null;
        }
        if (this.jsBridge != null) {
            this.jsBridge.callback = null;
            this.jsBridge = null;
        }
        if (this.eventListener != null) {
            AppContext.instance.registry.handlers.remove(this.eventListener);
            this.eventListener.page = null;
            this.eventListener = null;

            // Runs only when a listener had been registered, that is after createWebView.
            WebEngineManager.getInstance().notifyInitFailure();
        }

        // A session callback stored under this panel's cacheKey is removed and completed with
        // (true, false, null) once the view is gone.
        ResultCallback previousSession = (ResultCallback) WebEngineManager.getInstance().webSessions.remove(this.cacheKey);
        if (previousSession != null) {
            previousSession.onResult(true, false, null);
        }

        this.session = null;
        this.task = null;
    }

    public final void bindWebClients() {
        this.webView.setWebViewClient(new AppWebViewClient(this));
        // Returning true consumes long clicks, so the view's default long-press handling never
        // runs.
        this.webView.setOnLongClickListener(v -> true);
        this.webView.setWebChromeClient(new AppWebChromeClient(this));
    }

    /**
     * Opens the file picker and answers both chooser callbacks that are non-null. A successful Uri
     * result goes to each, wrapped as a one-element array for the array form; any other outcome
     * sends null, so every started chooser gets an answer.
     */
    public static void deliverFileChooserResult(ValueCallback<Uri> currentChooser, ValueCallback<Uri[]> lollipopChooser) {
        AppContext.instance.systemUtils.selectFile(null, null, (success, result) -> {
            if (success && result instanceof Uri) {
                Uri resultUri = (Uri) result;
                if (currentChooser != null) {
                    currentChooser.onReceiveValue(resultUri);
                }
                if (lollipopChooser != null) {
                    lollipopChooser.onReceiveValue(new Uri[]{resultUri});
                }
            }
            else {
                if (currentChooser != null) {
                    currentChooser.onReceiveValue(null);
                }
                if (lollipopChooser != null) {
                    lollipopChooser.onReceiveValue(null);
                }
            }
        });
    }

}
