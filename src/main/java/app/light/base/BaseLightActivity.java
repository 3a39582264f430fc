/*
 * Base activity that owns an ActivityHelper from onCreate to onDestroy and routes activity results
 * and permission results into it. Result callbacks are looked up by request code and removed once
 * used. Extra views are held weakly in the helper's map, and every setContentView variant adds a
 * window flag before the content is set.
 */
package app.light.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import callback.ActivityResultCallback;
import callback.LightActivityHost;

import com.zk.app.api.AppContextUtil;

import io.cytanix.loader.ActivityHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Light SDK 外壳 Activity 基类，提供 {@link ActivityHelper} 注册、权限回调和扩展视图的统一处理。
 */
public abstract class BaseLightActivity extends FragmentActivity implements LightActivityHost {

    public ActivityHelper loader;

    @Override
    public boolean onInterceptBack(boolean longClick, Bundle bundle) {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (loader != null && loader.resultCallbacks != null) {
            // Keyed by the request code as a string, so 42 becomes "42"; because the entry is
            // removed, a second result for the same code finds nothing.
            ActivityResultCallback callback = (ActivityResultCallback) loader.resultCallbacks.remove(requestCode + "");
            if (callback != null) {
                callback.onActivityResult(resultCode, data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity serves as both the Activity and the host callback. register runs once here,
        // unlike ActivityLightBridge, which registers on each resume.
        loader = new ActivityHelper(this, this);
        loader.register();
    }

    @Override
    public void onDestroy() {
        // The helper is destroyed after super.onDestroy and then cleared, so later result or
        // permission calls skip it.
        super.onDestroy();
        if (loader != null) {
            loader.destroy();
            loader = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (loader != null) {
            loader.onPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * 以弱引用注册扩展视图，Activity 已结束时忽略。
     */
    public void registerExtraView(View v) {
        if (loader == null || v == null) {
            return;
        }
        Activity activity = loader.activity;
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (loader.views == null) {
            loader.views = new HashMap<>();
        }
        // Keyed by v.toString(), so registering the same view again replaces its entry; the weak
        // reference lets the view be collected without this map keeping it alive.
        loader.views.put(v.toString(), new WeakReference<>(v));
    }

    @Override
    public void setContentView(int layoutResID) {
        // The flag is added before super so the window already has it when the content is
        // installed, and the same holds for all three overloads.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_ATTACHED_IN_DECOR);
        super.setContentView(view, params);
    }

    /**
     * 将窗口设为半透明像素格式并开启硬件加速。
     */
    public void applyTranslucentWindow() {
        try {
            Window window = getWindow();
            window.setFormat(PixelFormat.TRANSLUCENT);
            window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        } catch (Exception e) {
            // Any failure while changing the window is logged under the class name and not
            // rethrown.
            AppContextUtil.log(getClass().getName(), e);
        }
    }
}
