/*
 * Routes web view console output to the app logger. Every file chooser request goes to
 * WebPanel.deliverFileChooserResult instead of opening a picker here.
 */
package io.cytanix.loader;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;

public final class AppWebChromeClient extends WebChromeClient {

    public final WebPanel page;

    public AppWebChromeClient(WebPanel page) {
        this.page = page;
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // The tag joins the source id and line number; for example, page.js and 12 give
        // webView_page.js：12.
        AppContext.instance.logger.log("webView_" + consoleMessage.sourceId() + "：" + consoleMessage.lineNumber(), consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public final void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        WebPanel.deliverFileChooserResult(uploadMsg, null);
    }

    @Override
    public final boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true tells the web view that this client has taken the callback and will
        // answer it; the callback is handed on to WebPanel.
        WebPanel.deliverFileChooserResult(null, filePathCallback);
        return true;
    }

}
