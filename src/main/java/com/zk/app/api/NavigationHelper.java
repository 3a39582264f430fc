package com.zk.app.api;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.text.TextUtils;

import app.light.base.StringResIds;

import callback.ActivityResultCallback;
import callback.BoolCallback;

import io.cytanix.base.BaseLogActivity;
import io.cytanix.base.BaseWebActivity;
import io.cytanix.loader.ActivityHelper;
import io.cytanix.loader.ActivityStack;
import io.cytanix.loader.AppContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Navigation and resource helper.
 *
 * <ol>
 *   <li><b>Activity navigation</b> – delegates to the top
 *       {@link ActivityHelper} of the {@link ActivityStack}.</li>
 *   <li><b>Permission requests</b> – delegates to
 *       {@link ActivityHelper#requestPermission}
 *       / {@link ActivityHelper#requestPermissions}.</li>
 *   <li><b>startActivityForResult</b> – delegates to
 *       {@link ActivityHelper#startActivityForResult}.</li>
 *   <li><b>Resource refresh</b> – iterates all activities in
 *       {@link ActivityStack} and calls
 *       {@code updateConfiguration(null, null)} on each, then
 *       does the same on the application.</li>
 * </ol>
 */
public final class NavigationHelper {

    // ---- singleton ----

    public static final NavigationHelper INSTANCE = new NavigationHelper();

    /**
     * Eagerly created singleton; every method reads AppContext.instance, so the loader must be
     * initialized first.
     */
    public static NavigationHelper getInstance() {
        return INSTANCE;
    }

    // ==================== public API ====================

    /** Returns the top activity of the activity stack. */
    public Activity currentActivity() {
        AppContext ctx = AppContext.instance;
        ActivityStack stack = ctx.activityHolder;
        return stack.getTopActivity();
    }

    /**
     * Refreshes the resources of every live activity, keeps only those
     * in the stack, then refreshes the application's resources.
     */
    public void refreshResources() {
        AppContext ctx = AppContext.instance;
        ActivityStack stack = ctx.activityHolder;

        // Holders that are null, have no activity or whose activity is finishing are dropped from
        // the stack. Survivors keep their order.
        if (stack.activities.size() > 0) {
            ArrayList<ActivityHelper> alive = new ArrayList();
            for (ActivityHelper holder : stack.activities) {
                if (holder != null && holder.activity != null) {
                    if (!holder.activity.isFinishing()) {
                        Resources res = holder.activity.getResources();
                        // updateConfiguration(null, null) re-applies the current configuration to
                        // the resources.
                        res.updateConfiguration(null, null);
                        alive.add(holder);
                    }
                }
            }
            stack.activities.clear();
            if (alive.size() > 0) {
                stack.activities.addAll(alive);
            }
        }

        // Also refresh the application's resources.
        ctx.application.getResources().updateConfiguration(null, null);
    }

    /** {@code new Intent(app, targetClass or BaseWebActivity)} with the URL as extra "a". */
    public Intent createWebIntent(String url) {
        AppContext ctx = AppContext.instance;
        ActivityStack stack = ctx.activityHolder;
        // targetClass, when set, replaces BaseWebActivity as the web screen.
        Class web = (stack.targetClass != null)
                ? stack.targetClass
                : BaseWebActivity.class;
        Intent intent = new Intent(ctx.application, web);
        // The receiving activity reads the URL under the key "a".
        intent.putExtra("a", url);
        return intent;
    }

    /** {@code new Intent(app, BaseLogActivity)} with extra "type". */
    public Intent createLogIntent(String type) {
        AppContext ctx = AppContext.instance;
        Intent intent = new Intent(ctx.application, BaseLogActivity.class);
        intent.putExtra("type", type);
        return intent;
    }

    /**
     * Starts the activity whose class name the activity stack holds,
     * under the application's package, as a new task.
     *
     * <p>If the class name is empty the method no-ops.</p>
     */
    public void launchPlainActivity() {
        AppContext ctx = AppContext.instance;
        ActivityStack stack = ctx.activityHolder;
        // stack.name is a class name resolved against the application package; empty means nothing
        // to start.
        if (TextUtils.isEmpty(stack.name)) {
            return;
        }
        Intent intent = new Intent();
        intent.setComponent(
                new ComponentName(
                        ctx.application.getPackageName(),
                        stack.name));
        // Required because startActivity is called on the application context, not on an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.application.startActivity(intent);
    }

    /** requestPermission(permission, callback). */
    public void requestPermission(String permission, BoolCallback callback) {
        AppContext ctx = AppContext.instance;
        ActivityStack stack = ctx.activityHolder;
        ActivityHelper top = stack.getTopHolder();
        // No top holder means no activity to ask, so the callback gets false with the msg_logout
        // string; the callback must be non-null.
        if (top == null) {
            callback.onComplete(false,
                    ctx.application.getString(StringResIds.msg_logout));
            return;
        }
        top.requestPermission(permission, callback);
    }

    public void requestPermissions(String[] permissions, BoolCallback callback) {
        AppContext ctx = AppContext.instance;
        ActivityStack stack = ctx.activityHolder;
        ActivityHelper top = stack.getTopHolder();
        if (top == null) {
            callback.onComplete(false,
                    ctx.application.getString(StringResIds.msg_logout));
            return;
        }
        top.requestPermissions(permissions, callback);
    }

    /**
     * startActivityForResult(intent, callback).
     *
     * @param intent the intent to launch
     * @param cb     completion callback; gets (0, null) when there is no top activity
     */
    public void startActivityForResult(Intent intent, ActivityResultCallback cb) {
        AppContext ctx = AppContext.instance;
        ActivityStack stack = ctx.activityHolder;
        ActivityHelper top = stack.getTopHolder();
        if (top == null) {
            cb.onActivityResult(0, null);
            return;
        }
        top.startActivityForResult(intent, cb);
    }

    /**
     * 透過 requestCode 註冊 startActivityForResult callback。
     */
    public void registerCallbackForId(int requestCode, ActivityResultCallback callback) {
        AppContext ctx = AppContext.instance;
        ActivityHelper top = ctx.activityHolder.getTopHolder();
        if (top == null) {
            callback.onActivityResult(0, null);
            return;
        }
        // The map is created on first use.
        if (top.resultCallbacks == null) {
            top.resultCallbacks = new HashMap();
        }
        // Keyed by the code as a string, so 42 becomes "42"; registering the same code again
        // replaces the earlier callback.
        top.resultCallbacks.put("" + requestCode, callback);
    }
}
