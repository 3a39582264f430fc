/*
 * Keeps every navigation inside the same web view. Load starts and load errors go to the panel's
 * session listener when one is set. Both error callback forms are handled: the legacy one with a
 * raw URL and the request-based one.
 */
package io.cytanix.loader;

import android.graphics.Bitmap;

import callback.WebEventListener;

import com.tencent.smtt.export.external.interfaces.WebResourceError;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

public final class AppWebViewClient extends WebViewClient {

    public final WebPanel page;

    public AppWebViewClient(WebPanel page) {
        this.page = page;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Loading the URL here and returning true keeps links in this web view rather than passing
        // them to another app.
        webView.loadUrl(url);
        return true;
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // The session is read once into a local, so the null check and the call see the same
        // object.
        WebEventListener session = page.session;
        if (session != null) {
            session.onLoadError(failingUrl, errorCode, description);
        }
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        if (page.session != null) {
            // Joining with an empty string turns the request URL into text; a null request gives a
            // null URL.
            String url = request != null ? request.getUrl() + "" : null;
            page.session.onLoadError(url, error.getErrorCode(), error.getDescription());
        }
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        super.onPageStarted(webView, url, bitmap);
        WebEventListener session = page.session;
        if (session != null) {
            session.onLoadStarted();
        }
    }

}
