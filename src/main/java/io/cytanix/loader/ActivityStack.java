/*
 * Keeps a list of activity holders and answers which one is on top. Each query prunes holders
 * whose activity is null or finishing. removeActivity and getTopHolder both rebuild the list while
 * keeping its order, so the last live entry counts as the top. Two static helpers end the app. One
 * kills the process after a one-second delay on the main looper. The other stops the toast
 * helper's executor and broadcasts a restart intent named after the package.
 */
package io.cytanix.loader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public final class ActivityStack {

    public final String name;
    public final Class targetClass;
    /**
     * Insertion order matters, because the last element is treated as the top activity.
     */
    public final ArrayList<ActivityHelper> activities = new ArrayList<>();

    public static void killProcess() {
        // The kill runs one second later on the main thread, so work already queued there can
        // still run first; System.exit follows in the same posted task.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
        }, 1000);
    }

    public static void broadcastRestart(Bundle bundle) {
        ToastHelper toastHelper = AppContext.instance.toastHelper;
        ExecutorService executor = toastHelper.executor;
        // The executor field is cleared, so the toast helper holds no executor after the
        // broadcast.
        if (executor != null) {
            executor.shutdownNow();
            toastHelper.executor = null;
        }
        // The action is built from the package name; for example, package com.x gives the action
        // com.x.generalReceive.
        Intent intent = new Intent(AppContext.instance.application.getPackageName() + ".generalReceive");
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        AppContext.instance.application.sendBroadcast(intent);
    }

    public final boolean removeActivity(ActivityHelper helper) {
        boolean removed = false;
        // Returns true only if helper was in the list. As a side effect, dead or finishing entries
        // are dropped too; for example, [A, B(finishing), C] minus C leaves [A].
        if (activities.size() > 0) {
            ArrayList<ActivityHelper> activityHelpers = new ArrayList<>();
            for (ActivityHelper activityHelper : activities) {
                if (activityHelper == helper) {
                    removed = true;
                } else if (null != activityHelper && null != activityHelper.activity && !activityHelper.activity.isFinishing()) {
                    activityHelpers.add(activityHelper);
                }
            }

            activities.clear();
            if (activityHelpers.size() > 0) {
                activities.addAll(activityHelpers);
            }
        }
        return removed;
    }

    public final Activity getTopActivity() {
        ActivityHelper activityHelper = getTopHolder();
        return activityHelper != null ? activityHelper.activity : null;
    }

    public final ActivityHelper getTopHolder() {
        if (activities.size() > 0) {
            ArrayList<ActivityHelper> activityHelpers = new ArrayList<>();
            for (ActivityHelper helper : activities) {
                if (null != helper && null != helper.activity && !helper.activity.isFinishing()) {
                    activityHelpers.add(helper);
                }
            }
            activities.clear();
            if (activityHelpers.size() > 0) {
                activities.addAll(activityHelpers);
                // activities now equals activityHelpers, so this is the last live entry. A list
                // with no live entries is left empty and null is returned.
                return activities.get(activityHelpers.size() - 1);
            }
        }
        return null;
    }

    public ActivityStack(String name, Class targetClass) {
        this.name = name;
        this.targetClass = targetClass;
    }

}
