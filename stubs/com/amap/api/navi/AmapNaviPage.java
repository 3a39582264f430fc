// Stand-in for AMap's navi SDK (Android-only, a native navigation engine): opens and closes the route
// screen. showRouteActivity keeps the params and callback here (they are not parcelable) and starts the
// given AmapRouteActivity subclass; exitRouteActivity stops navigation, drops the callback and finishes
// the screen.
package com.amap.api.navi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class AmapNaviPage {
    private static final AmapNaviPage INSTANCE = new AmapNaviPage();
    AmapNaviParams params;
    INaviInfoCallback callback;
    AmapRouteActivity page;

    public static AmapNaviPage getInstance() {
        return INSTANCE;
    }

    public void showRouteActivity(Context context, AmapNaviParams params, INaviInfoCallback callback, Class<?> activityClass) {
        this.params = params;
        this.callback = callback;
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void exitRouteActivity() {
        callback = null;
        AmapRouteActivity shown = page;
        page = null;
        if (AMapNavi.instance != null) {
            AMapNavi.instance.stopNavi();
        }
        if (shown != null && !shown.isFinishing()) {
            shown.finish();
        }
    }

    /** The screen made the engine for its route, so the engine goes with it. */
    public boolean needDestroyManagerOnExit() {
        return true;
    }
}
