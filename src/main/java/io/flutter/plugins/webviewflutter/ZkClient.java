/*
 * Answers a web page's file-input requests by opening a system content chooser for any MIME type
 * and passing the picked URI back to the waiting callback. The constructor takes the activity from
 * the plugin's static binding and registers a result listener. Each chooser request stores its
 * callback in one of two fields. When the result arrives with request code 1222, the listener
 * delivers it and clears the fields. If the binding is null at construction, no activity or
 * listener is set, so no chooser opens.
 */
package io.flutter.plugins.webviewflutter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;

public class ZkClient extends WebChromeClient {
    /**
     * Pending callback for the single-URI openFileChooser overloads; the next field holds the
     * array callback used by onShowFileChooser.
     */
    private ValueCallback<Uri> uploadFile;
    private ValueCallback<Uri[]> uploadFiles;

    private Activity activity;

    public ZkClient() {
        ActivityPluginBinding gActivityPluginBinding = WebViewFlutterPlugin.gActivityPluginBinding;
        if (gActivityPluginBinding != null) {
            activity = gActivityPluginBinding.getActivity();
            WebViewFlutterPlugin.gActivityPluginBinding.addActivityResultListener(new PluginRegistry.ActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Only results carrying the same request code passed to startActivityForResult
                    // are handled and reported as consumed; other codes return false and are left
                    // for other listeners.
                    if (requestCode == 1222) {
                        if (resultCode == Activity.RESULT_OK) {
                            if (uploadFile != null) {
                                uploadFile.onReceiveValue(data == null ? null : data.getData());
                                uploadFile = null;
                            }
                            if (uploadFiles != null) {
                                // Only one selection is read, so the array has exactly one URI, or
                                // null when the intent has no data.
                                uploadFiles.onReceiveValue(data == null || data.getData() == null ? null : new Uri[]{data.getData()});
                                uploadFiles = null;
                            }
                        } else {
                            // On a cancelled or failed result, each pending callback still
                            // receives null before it is cleared.
                            if (uploadFile != null) {
                                uploadFile.onReceiveValue(null);
                                uploadFile = null;
                            }
                            if (uploadFiles != null) {
                                uploadFiles.onReceiveValue(null);
                                uploadFiles = null;
                            }
                        }
                        return true;
                    }
                    return false;
                }
            });
        }
    }


    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // Returning true tells the WebView this client handles the request and will invoke the
        // callback.
        openFileChooseProcess(null, filePathCallback);
        return true;
    }

    /**
     * The accept type and capture arguments of these overloads are ignored; every request opens
     * the same any-type chooser.
     */
    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        openFileChooseProcess(valueCallback, null);
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
        openFileChooseProcess(valueCallback, null);
    }

    public void openFileChooser(ValueCallback<Uri> valueCallback,
                                String acceptType, String capture) {
        openFileChooseProcess(valueCallback, null);
    }

    /**
     * 处理文件上传
     */
    private void openFileChooseProcess(ValueCallback<Uri> valueCallback, ValueCallback<Uri[]> valueCallbacks) {
        // Both fields are overwritten, so only one callback is pending: for example,
        // onShowFileChooser sets uploadFile to null.
        uploadFile = valueCallback;
        uploadFiles = valueCallbacks;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        Intent chooserIntent = Intent.createChooser(i, "Chooser");
        // With no activity, no chooser starts.
        if (activity != null) {
            activity.startActivityForResult(chooserIntent, 1222);
        }
    }
}
