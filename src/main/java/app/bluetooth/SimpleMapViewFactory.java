/*
 * Hosts a WebViewHolder's view as a Flutter platform view. createView opens a method channel keyed
 * by the holder's cache key, builds the view for the content id under key "a", and loads that same
 * id. disposeNativeView releases the channel and destroys the holder.
 */
package app.bluetooth;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.FlutterChannelManager;
import com.zk.app.api.WebViewHolder;

import io.flutter.embedding.engine.dart.DartExecutor;

import java.util.Map;

public final class SimpleMapViewFactory extends FlutterChannelManager.PlatformViewBase {

    public FlutterChannelManager.MethodChannelHandler viewHandle;
    public WebViewHolder helper;

    public SimpleMapViewFactory() {
        helper = new WebViewHolder(null);
    }

    @Override
    public View createView(DartExecutor messenger, Context context, int id, Object param) {
        viewHandle = FlutterChannelManager.getInstance().createNumberedMethodChannel(messenger, helper.getCacheKey(), id);
        JSONObject args;
        if (param instanceof Map) {
            args = new JSONObject((Map) param);
        } else {
            args = new JSONObject();
        }
        // When param is not a Map or lacks "a", contentId is null and is still passed to both
        // createView and loadUrl.
        String contentId = args.getString("a");
        View view = helper.createView(context, contentId);
        helper.attachCallback(null);
        helper.loadUrl(contentId);
        return view;
    }

    @Override
    public void disposeNativeView() {
        if (viewHandle != null) {
            viewHandle.release();
            viewHandle = null;
        }
        if (helper != null) {
            helper.destroy();
            helper = null;
        }
    }
}
