/*
 * Application class that starts push handling when the process starts. When memory runs low or is
 * trimmed, it asks the navigation helper to refresh its resources.
 */
package com.zk.app.app;

import com.zk.app.api.AppPushManager;
import com.zk.app.api.NavigationHelper;

import io.flutter.app.FlutterApplication;

public class App extends FlutterApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        AppPushManager.getInstance().init(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        NavigationHelper.getInstance().refreshResources();
        // Only the low-memory path also asks for garbage collection; trim callbacks at any level
        // just refresh.
        System.gc();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        NavigationHelper.getInstance().refreshResources();
    }
}
