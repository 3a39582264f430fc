// Stand-in for the X5 web SDK (com.tencent.tbs:tbssdk). Its engine is a native core it downloads from
// Tencent's servers; without it the SDK falls back to Android's WebView, and its WebView still starts
// the core-download check (it runs the device's getprop and asks Tencent's config server). The
// stand-in hands on to Android's WebView alone.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A frame holding one android.webkit.WebView, which does the work; the X5 clients are adapted to it. */
public class WebView extends FrameLayout {

    private final android.webkit.WebView view;
    private final WebSettings settings;

    /**
     * Only the inflation constructor exists here; X5's WebView can also be built from a Context
     * alone.
     */
    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = new android.webkit.WebView(context, attrs);
        settings = new WebSettings(view.getSettings());
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public WebSettings getSettings() {
        return settings;
    }

    @Override
    public void setHorizontalScrollBarEnabled(boolean enabled) {
        view.setHorizontalScrollBarEnabled(enabled);
    }

    @Override
    public void setVerticalScrollBarEnabled(boolean enabled) {
        view.setVerticalScrollBarEnabled(enabled);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        view.setOnLongClickListener(listener);
    }

    public void setWebViewClient(WebViewClient client) {
        view.setWebViewClient(client.adapter(this));
    }

    public void setWebChromeClient(WebChromeClient client) {
        view.setWebChromeClient(client.adapter(this));
    }

    public void addJavascriptInterface(Object object, String name) {
        view.addJavascriptInterface(object, name);
    }

    public void loadUrl(String url) {
        view.loadUrl(url);
    }

    public void reload() {
        view.reload();
    }

    public boolean canGoBack() {
        return view.canGoBack();
    }

    public void goBack() {
        view.goBack();
    }

    public String getUrl() {
        return view.getUrl();
    }

    public void destroy() {
        removeView(view);
        view.destroy();
    }
}
