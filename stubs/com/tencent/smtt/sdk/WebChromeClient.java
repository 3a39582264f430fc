// Stand-in for the X5 web SDK (com.tencent.tbs:tbssdk). Its engine is a native core it downloads from
// Tencent's servers; without it the SDK falls back to Android's WebView, and its WebView still starts
// the core-download check (it runs the device's getprop and asks Tencent's config server). The
// stand-in hands on to Android's WebView alone.
package com.tencent.smtt.sdk;

import android.net.Uri;

import com.tencent.smtt.export.external.interfaces.ConsoleMessage;

/** Console and file-chooser events of a WebView; adapter() turns the Android WebView's events into these calls. */
public class WebChromeClient {

    /** The chooser's options; nothing reads them, so the adapter passes null. */
    public abstract static class FileChooserParams {
    }

    public boolean onConsoleMessage(ConsoleMessage message) {
        return false;
    }

    /** The chooser call of old Android versions; today's WebView makes only onShowFileChooser. */
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
    }

    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        return false;
    }

    android.webkit.WebChromeClient adapter(WebView owner) {
        return new android.webkit.WebChromeClient() {
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage message) {
                return WebChromeClient.this.onConsoleMessage(new ConsoleMessage(message));
            }

            @Override
            public boolean onShowFileChooser(android.webkit.WebView view, android.webkit.ValueCallback<Uri[]> callback,
                                             android.webkit.WebChromeClient.FileChooserParams params) {
                return WebChromeClient.this.onShowFileChooser(owner, callback::onReceiveValue, null);
            }
        };
    }
}
