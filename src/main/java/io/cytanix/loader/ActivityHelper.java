package io.cytanix.loader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import callback.ActivityResultCallback;
import callback.BoolCallback;
import callback.LightActivityHost;
import compat.PermissionHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Per-activity helper that puts the activity on the shared stack and keeps pending activity-result
 * and permission callbacks keyed by request code. On destroy it releases views and drawables.
 */
public final class ActivityHelper {

    public LightActivityHost listener;

    public Activity activity;
    public boolean keepViews;

    public BroadcastReceiver receiver;

    /**
     * Both maps are keyed by the request code written as a decimal string, so lookups must use the
     * same "" + code form.
     */
    public HashMap resultCallbacks;
    public HashMap permissionCallbacks;

    public boolean removed;
    public HashMap views;

    public ActivityHelper(Activity activity, LightActivityHost listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Recursively detaches children, adapters, drawables and animations from a view tree. A null
     * view is ignored.
     */
    public static void recycleView(View view) {
        if (view == null) {
            return;
        }

        // AdapterView must be tested before ViewGroup because it is a ViewGroup whose
        // removeAllViews throws UnsupportedOperationException. Only its adapter and listener are
        // dropped here.
        if (view instanceof AdapterView) {
            AdapterView viewGroup = (AdapterView) view;
            int childCount = viewGroup.getChildCount();
            if (childCount > 0) {
                for (int index = 0; index < childCount; index++) {
                    recycleView(viewGroup.getChildAt(index));
                }
            }
            try {
                // A Spinner refuses any item-click listener, so it only loses its adapter.
                if (!(viewGroup instanceof Spinner)) viewGroup.setOnItemClickListener(null);
                viewGroup.setAdapter(null);
            } catch (Exception ex) {
                AppContext.instance.logger.log(ActivityHelper.class.getName(), ex);
            }

        } else if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            // Children are recycled before removeAllViews, since afterwards getChildAt can no
            // longer reach them.
            if (childCount > 0) {
                for (int index = 0; index < childCount; index++) {
                    recycleView(viewGroup.getChildAt(index));
                }
                try {
                    viewGroup.removeAllViews();
                } catch (Exception ex) {
                    AppContext.instance.logger.log(ActivityHelper.class.getName(), ex);
                }
            }

        } else if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            if (recycleDrawable(imageView.getDrawable())) {
                imageView.setImageDrawable(null);
            }
            imageView.clearColorFilter();

        } else if (view instanceof ProgressBar) {
            ProgressBar progressBar = (ProgressBar) view;
            if (recycleDrawable(progressBar.getIndeterminateDrawable())) {
                progressBar.setIndeterminateDrawable(null);
            }
            if (recycleDrawable(progressBar.getProgressDrawable())) {
                progressBar.setProgressDrawable(null);
            }
        }

        // This runs for every view type, groups included, after the type-specific cleanup above.
        if (recycleDrawable(view.getBackground())) {
            view.setBackgroundDrawable(null);
        }
        view.destroyDrawingCache();
        view.clearAnimation();
    }

    /**
     * Stops any animation and unhooks the drawable from its host view. It returns true for any
     * non-null drawable, telling the caller to drop its reference, and false only for null.
     */
    public static boolean recycleDrawable(Drawable drawable) {
        if (drawable != null) {
            if (drawable instanceof AnimationDrawable) {
                AnimationDrawable animationDrawable = (AnimationDrawable) drawable;
                animationDrawable.stop();
                int animationCount = animationDrawable.getNumberOfFrames();
                if (animationCount > 0) {
                    for (int index = 0; index < animationCount; index++) {
                        recycleDrawable(animationDrawable.getFrame(index));
                    }
                }
            }
            drawable.setCallback(null);
            return true;
        }
        return false;
    }

    /**
     * Does nothing without an activity. Otherwise it puts this helper last on the stack and
     * registers the package-scoped receiver.
     */
    public final void register() {
        if (activity != null) {
            AppContext appContext = AppContext.instance;
            ActivityStack activityStack = appContext.activityHolder;
            if (activityStack.activities.size() > 0) {
                // keep only helpers whose activities are still alive
                ArrayList<ActivityHelper> newActivities = new ArrayList<>();
                Iterator<ActivityHelper> activityIterator = activityStack.activities.iterator();
                while (activityIterator.hasNext()) {
                    ActivityHelper helper = activityIterator.next();
                    if (helper != null && helper.activity != null && !helper.activity.isFinishing()) {
                        // Skipping this helper's own earlier entry keeps it from appearing twice
                        // after the add below.
                        if (helper != this) {
                            newActivities.add(helper);
                        }
                    }
                }
                activityStack.activities.clear();
                if (newActivities.size() > 0) {
                    activityStack.activities.addAll(newActivities);
                }
            }
            // This helper always ends up last, so the stack's tail is the most recently registered
            // activity.
            activityStack.activities.add(this);
            activity.getWindow().setBackgroundDrawable(null);

            receiver = new ActivityResultReceiver(this);
            // The action is the package name plus ".generalReceive". The overload taking flags is
            // used from API 26, and older versions use the two-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                activity.registerReceiver(receiver, new IntentFilter(appContext.application.getPackageName() + ".generalReceive"),
                    Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.registerReceiver(receiver, new IntentFilter(appContext.application.getPackageName() + ".generalReceive"));
            }
        }
    }

    /**
     * Each outcome is delivered once: the callback is removed by its code, so repeated or unknown
     * codes are ignored. Empty grantResults gives false with no list. Otherwise the result is
     * false with the denied permissions, or true with null.
     */
    public final void onPermissionsResult(int requestCode, String[] reqPermissions, int[] grantResults) {
        if (reqPermissions != null && grantResults != null) {
            if (permissionCallbacks != null) {
                BoolCallback callback = (BoolCallback) permissionCallbacks.remove("" + requestCode);
                if (callback == null) {
                    return;
                }

                if (grantResults.length < 1) {
                    callback.onComplete(false, null);
                    return;
                }
                ArrayList<String> list = null;
                for (int index = 0; index < grantResults.length; index++) {
                    if (grantResults[index] != PackageManager.PERMISSION_GRANTED) {
                        if (list == null) {
                            list = new ArrayList<>();
                        }
                        // grantResults and reqPermissions are read as parallel arrays by index.
                        list.add(reqPermissions[index]);
                    }
                }
                if (list != null) {
                    callback.onComplete(false, list);
                } else {
                    callback.onComplete(true, null);
                }
            }
        }
    }

    /**
     * Without an activity the callback fires at once with 0 and null, and nothing is started.
     */
    public final void startActivityForResult(Intent intent, ActivityResultCallback callback) {
        if (activity != null) {
            // request code derived from the clock, kept non-negative
            int requestCode = (int) ((System.nanoTime() << 4) / 100000L);
            // Activity.startActivityForResult reports back only for codes of 0 or more. For
            // example, nanoTime 1,000,000,000 shifts to 16,000,000,000 and divides to 160,000.
            if (requestCode < 0) {
                requestCode = -requestCode;
            }
            if (resultCallbacks == null) {
                resultCallbacks = new HashMap();
            }
            // A later request that derives the same code replaces this callback.
            resultCallbacks.put("" + requestCode, callback);
            activity.startActivityForResult(intent, requestCode);

        } else {
            callback.onActivityResult(Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * If already granted, true is reported at once, and with no activity false is reported.
     * Otherwise the answer arrives through onPermissionsResult.
     */
    public final void requestPermission(String permission, BoolCallback callback) {
        boolean granted = false;
        if (activity != null) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Uses the same clock-derived, non-negative code as startActivityForResult.
                int requestCode = (int) ((System.nanoTime() << 4) / 100000L);
                if (requestCode < 0) {
                    requestCode = -requestCode;
                }
                if (permissionCallbacks == null) {
                    permissionCallbacks = new HashMap();
                }
                permissionCallbacks.put("" + requestCode, callback);
                PermissionHelper.requestPermissions(activity, new String[] { permission }, requestCode);
                return;

            } else {
                granted = true;
            }
        }

        callback.onComplete(granted, null);
    }

    /**
     * Only permissions not yet granted are requested. If all are granted, true is reported at
     * once; with no activity, false.
     */
    public final void requestPermissions(String[] permissions, BoolCallback callback) {
        if (activity != null) {
            ArrayList<String> list = null;
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    list.add(permission);
                }
            }
            if (list != null) {
                String[] reqPermissions = new String[list.size()];
                for (int index = 0; index < reqPermissions.length; index++) {
                    reqPermissions[index] = list.get(index);
                }
                int requestCode = (int) ((System.nanoTime() << 4) / 100000L);
                if (requestCode < 0) {
                    requestCode = -requestCode;
                }
                if (permissionCallbacks == null) {
                    permissionCallbacks = new HashMap();
                }
                permissionCallbacks.put("" + requestCode, callback);
                PermissionHelper.requestPermissions(activity, reqPermissions, requestCode);
            } else {
                callback.onComplete(true, null);
            }

        } else {
            callback.onComplete(false, null);
        }
    }

    /**
     * Releases the receiver, views and pending callbacks. Callbacks still pending are never
     * invoked afterwards, because the maps are dropped.
     */
    public final void destroy() {
        if (activity != null) {
            // removed holds whether removeActivity succeeded, so removal is retried on later
            // calls until it does.
            if (!removed) {
                removed = AppContext.instance.activityHolder.removeActivity(this);
            }
            if (receiver != null) {
                activity.unregisterReceiver(receiver);
                // Cleared so a second destroy does not unregister again, which would throw
                // IllegalArgumentException.
                receiver = null;
            }

            activity.getResources().updateConfiguration(null, null);

            // With keepViews set, the decor view tree is left untouched.
            if (!keepViews) {
                Window window = activity.getWindow();
                if (window != null) {
                    recycleView(window.getDecorView());
                }
            }

            // With activity null, later requests take the no-activity branches and report at once.
            activity = null;
        }

        listener = null;
        if (views != null) {
            // Values are weak references. Cleared ones yield null, which recycleView ignores.
            Collection<WeakReference<View>> collection = views.values();
            if (collection.size() > 0) {
                try {
                    Iterator<WeakReference<View>> itr = collection.iterator();
                    while (itr.hasNext()) {
                        WeakReference<View> weak = itr.next();
                        if (weak != null) {
                            recycleView(weak.get());
                        }
                    }
                } catch (Exception ex) {
                    AppContext.instance.logger.log(ActivityHelper.class.getName(), ex);
                }
            }
            views.clear();
            views = null;
        }

        if (resultCallbacks != null) {
            resultCallbacks.clear();
            resultCallbacks = null;
        }

        if (permissionCallbacks != null) {
            permissionCallbacks.clear();
            permissionCallbacks = null;
        }

        AppContext.instance.bridge.onActivityDestroyed();
    }
}
