/*
 * Keeps the indoor map's state in one eagerly created singleton: a flag that init sets and destroy
 * clears, and the URL of the page it last opened. open launches that page through NavigationHelper
 * and registers a result hook that clears the URL when the page closes. Every answer, immediate or
 * later, is a fresh snapshot built by status(), so callers see both fields as they were at that
 * moment.
 */
package app.location;

import android.content.Intent;

import app.light.base.StringResIds;

import callback.ResultCallback;

import com.alibaba.fastjson.JSONObject;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.NavigationHelper;

/**
 * The indoor map: its content pages open in the app's web screen, and it is ready while the BLE
 * scan that positions it runs (the scanners send "init" and "destroy" through the update callback,
 * see NaviBridge.onLifecycleEvent).
 */
public final class MapSdkManager {
    private static final MapSdkManager instance = new MapSdkManager();

    /** True between init() and destroy(). */
    private boolean initialized;
    /** The content URL on screen, null when none. */
    private String openedUrl;

    public static MapSdkManager getInstance() {
        return instance;
    }

    public void init() {
        initialized = true;
    }

    public void destroy() {
        initialized = false;
    }

    /**
     * Opens url in the web screen over the top activity and answers the status at once. With keep
     * the callback stays open and hears the status again, as final, when that screen closes.
     */
    public void open(String url, boolean keep, ResultCallback callback) {
        NavigationHelper helper = NavigationHelper.getInstance();
        // With no activity on top nothing is launched, openedUrl keeps its earlier value, and only
        // a failure with the noActivity text is sent.
        if (helper.currentActivity() == null) {
            if (callback != null) {
                callback.onResult(false, false, AppContextUtil.getApplication().getString(StringResIds.noActivity));
            }
            return;
        }

        Intent intent = helper.createWebIntent(url);
        // Set before launching so that the immediate answer below already reports opened as true
        // with this URL.
        openedUrl = url;
        // The hook ignores resultCode and data, so any way of leaving the web screen counts as
        // closing it.
        helper.startActivityForResult(intent, (resultCode, data) -> {
            // A later open replaces the URL, so only this page's own close clears it.
            if (url.equals(openedUrl)) {
                openedUrl = null;
            }
            // Without keep the first answer was final, so the close is not reported.
            if (keep && callback != null) {
                callback.onResult(true, false, status());
            }
        });
        if (callback != null) {
            // Example: open(u, true, cb) answers (true, true, {initialized, opened: true, url: u})
            // now, then (true, false, {opened: false, url: null}) on close; with keep false only
            // the first answer comes, carrying keep false.
            callback.onResult(true, keep, status());
        }
    }

    public void queryStatus(ResultCallback callback) {
        // Unlike open, this dereferences callback unconditionally, so callback must not be null
        // here.
        callback.onResult(true, false, status());
    }

    private JSONObject status() {
        JSONObject status = new JSONObject();
        status.put("initialized", initialized);
        // opened is derived from openedUrl alone, so the two status fields always agree.
        status.put("opened", openedUrl != null);
        status.put("url", openedUrl);
        return status;
    }
}
