/*
 * Acts as the app's host for the web loader. It wires the loader modules and a push vendor at
 * startup, forwards push tokens and login results over the Flutter channel, and draws a
 * window-level loading overlay. init must run first: it configures the web engine, registers the
 * update and login callbacks, starts the engine and then calls onPushInit. onPushInit picks one
 * vendor: Oppo if its push service is supported, otherwise Xiaomi or Huawei by manufacturer. The
 * Oppo and Huawei paths deliver their tokens to onPushToken. The overlay methods share the showing
 * and loadingView fields, which show and hide keep in step on the main thread.
 */
package com.zk.app.api;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callback.BoolCallback;
import callback.CacheScope;
import callback.ModuleHost;

import com.alibaba.fastjson.JSONObject;
import com.heytap.msp.push.HeytapPushManager;
import com.heytap.msp.push.callback.ICallBackResultService;
import com.huawei.hms.aaid.HmsInstanceId;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.zk.app.park.WebActivity;

import res.Backgrounds;
import res.Indicators;
import res.Integers;
import res.Strings;

import java.util.ArrayList;
import java.util.Locale;

public final class AppPushManager implements ModuleHost {

	/** 推送数据 */
	public JSONObject pushData;
	/** 加载View */
	public View loadingView;
	/**
	 * True from the moment showLoading starts adding the overlay until removeLoadingView or a
	 * failed add clears it, so a second overlay never stacks on the first.
	 */
	public boolean showing;
	
	/**
	 * Eagerly created singleton; init passes this same object to the web engine as its ModuleHost.
	 */
	public static final AppPushManager instance = new AppPushManager();
	
	public static AppPushManager getInstance() {
		return instance;
	}
	
	/**
	 * 初始化
	 */
	public void init(final Application application) {

		// URL prefixes handed to the web engine as the last argument of initialize.
		ArrayList<String> list = new ArrayList<String>();
		list.add("https://metatest.example");
		list.add("https://meta.example");

		// The debug and logging flags come from integer resources, and any value above zero turns
		// them on. The launcher is named by class name, while the web activity is passed as a
		// Class.
		WebEngineManager.getInstance().initialize(
			application,
			this,
			"zkPark",
				application.getResources().getInteger(Integers.debugEnabled) > 0,
				application.getResources().getInteger(Integers.logEnabled) > 0,
			0,
			null,
			"com.zk.app.park.SplashActivity",
			WebActivity.class,
			list);

		// clearCacheIfUpdated receives the result of the loader's package-update check, which
		// CallbackRegistry.register starts.
		CallbackRegistry.getInstance().register((updated, o) -> clearCacheIfUpdated(updated, o));
		PoiCache.getInstance().initManager();
		NaviStateResetter.getInstance().resetNavigation();
		SessionInfoHolder.getInstance().setSessionInfo(application.getString(Strings.wxAppId), application.getString(Strings.wxOriginalId));
		LoaderFacade.getInstance().initLoader("20px", "#1b1b1b", "normal", null);
		// Login results reach Flutter through forwardData only when they report success.
		WebEngineManager.getInstance().setLoginCallback((success, o) -> forwardData(success, o));
		// Every module has queued its pending callback by now, so the web engine starts once and
		// push registers once.
		WebEngineManager.getInstance().initWebEngine();
		// The package name is only logged by onPushInit; the vendor is chosen from the device
		// alone.
		onPushInit(application.getPackageName());
	}

	/**
	 * Clears every cache scope only when the update flag is set and the clearCacheOnUpdate integer
	 * resource is above zero; o is ignored.
	 */
	public static void clearCacheIfUpdated(boolean updated, Object o) {
		if (updated) {
			if (AppContextUtil.getApplication().getResources().getInteger(Integers.clearCacheOnUpdate) > 0) {
				CacheCleaner.getInstance().clearCacheByScope(CacheScope.all);
			}
		}
	}

	public static void forwardData(boolean success, Object o) {
		if (success) {
			FlutterChannelManager.getInstance().sendOnMainThread(o);
		}
	}
	
	/**
	 * 推送信息初始化
	 */
	@Override
	public void onPushInit(String callBack){
		
		// callBack is only logged and does not affect which vendor registers.
		AppContextUtil.log("app", callBack);
		final Application application = AppContextUtil.getApplication();
		// 国内判断系统
		if (HeytapPushManager.isSupportPush(application)) {
			// 注册 Oppo 推送
			HeytapPushManager.init(application, false);
			// Registers with the Oppo push SDK using two values read from NativeLib. Only
			// onRegister yields a token; the other callbacks just log their codes.
			HeytapPushManager.register(application, NativeLib.getInstance().k1(), NativeLib.getInstance().s1(), new ICallBackResultService() {
				@Override
				public void onRegister(int code, String registerId, String packageName, String message) {
					AppContextUtil.log("oppo-onRegister", code + "：" + registerId);
					// A null or empty registerId is dropped by onPushToken, so a failed
					// registration sends nothing to Flutter.
					onPushToken("oppo", registerId);
				}

				@Override
				public void onUnRegister(int code, String packageName, String message) {
					AppContextUtil.log("oppo-onUnRegister", code);
				}

				@Override
				public void onSetPushTime(int code, String result) {
					AppContextUtil.log("oppo-onSetPushTime", code + "：" + result);
				}

				@Override
				public void onGetPushStatus(int code, int status) {
					AppContextUtil.log("oppo-onGetPushStatus", code + "：" + status);
				}

				@Override
				public void onGetNotificationStatus(int code, int status) {
					AppContextUtil.log("oppo-onGetNotificationStatus", code + "：" + status);
				}

				@Override
				public void onError(int code, String message, String packageName, String detail) {
					AppContextUtil.log("oppo-onError", code + "：" + message);
				}
			});
		} else {
			// Locale.ROOT keeps upper-casing stable under locales such as Turkish, where
			// default-locale rules would change the letter i and break the comparisons below.
			String manufacturer = Build.MANUFACTURER.toUpperCase(Locale.ROOT);
			if ("XIAOMI".equals(manufacturer)) {
				try {
					// Failures are caught and logged so init carries on; this branch itself never
					// calls onPushToken.
					MiPushClient.registerPush(application, NativeLib.getInstance().a2(), NativeLib.getInstance().k2());
				} catch (Exception e) {
					AppContextUtil.log(AppPushManager.class.getName(), e);
				}
			} else if ("HUAWEI".equals(manufacturer)) {
				// Keeps the HMS token request off the calling thread. Manufacturers other than
				// Xiaomi and Huawei get no push registration at all.
				AppContextUtil.getInstance().submitTask(new Runnable() {
					@Override
					public void run() {
						fetchHuaweiToken(application);
					}
				});
			}
		}
	}

	/** 获取华为推送 Token */
	public final void fetchHuaweiToken(Application application) {
		try {
			// Requests the token with the "HCM" scope; any exception is logged and no token is
			// sent.
			String token = HmsInstanceId.getInstance(application).getToken(NativeLib.getInstance().a3(), "HCM");
			onPushToken("huawei", token);
		} catch (Exception e) {
			AppContextUtil.log("huawei-Exception", e);
		}
	}
	
	/**
	 * 推送Token
	 */
	public void onPushToken(String from, String token) {
		// Null or empty tokens are dropped. A valid one is wrapped as {from: appPushReceive,
		// fromType: vendor, fromData: token}, kept in pushData and sent to Flutter; each new token
		// replaces the previous pushData.
		if (!TextUtils.isEmpty(token)) {
			JSONObject obj = new JSONObject();
			obj.put("from", "appPushReceive");
			obj.put("fromType", from);
			obj.put("fromData", token);
			pushData = obj;
			FlutterChannelManager.getInstance().sendOnMainThread(obj);
		}
	}
	
	@Override
	public void onResult(int code, String module, String method, final BoolCallback callback) {
		// Every request completes with success and no data, whatever the code, module or method.
		callback.onComplete(true, null);
	}

	/** dp 转 px */
	public final float dpToPx(float dp) {
		// The extra 0.5 makes a later int cast round to nearest: at density 2.75, 10 dp gives 27.5
		// + 0.5 = 28.0, so (int) yields 28.
		return dp * AppContextUtil.getApplication().getResources().getDisplayMetrics().density + 0.5f;
	}
	
	@Override
	public void onClose(){
		NavigationHelper.getInstance().refreshResources();
		PoiCache.getInstance().shutdown();
	}
	
	@Override
	public void onForeground(String callBack){
		AppContextUtil.log("app", callBack);
		// Outside debug mode, coming to the foreground launches the plain activity; in debug mode
		// it only logs.
		if (!AppContextUtil.getInstance().isDebug()) {
			NavigationHelper.getInstance().launchPlainActivity();
		}
	}

	/**
	 * 展示加载动画
	 */
	@Override
	public void showLoadingOnUi(String desc){
		// On the main thread the overlay is added at once; other threads hand the work to postTask
		// so the window call is not made from them.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			showLoading(desc);
		} else {
			AppContextUtil.getInstance().postTask(new Runnable() {
				@Override
				public void run() {
					showLoadingMain(desc);
				}
			});
		}
	}

	/** 在Ui线程中显示Loading动画 */
	public final void showLoadingMain(String desc) {
		showLoading(desc);
	}

	/** 显示Loading动画 */
	public final void showLoading(String desc) {
		// A call made while an overlay is up, or while one is being added, does nothing, and its
		// desc is never shown.
		if (showing) return;
		try {
			// With no current activity the calls below throw, and the catch resets both fields so
			// no overlay is left half set.
			Activity a = NavigationHelper.getInstance().currentActivity();
			// showing is set before the add so a re-entrant call is refused; the catch undoes it
			// if the add fails.
			showing = true;
			loadingView = buildLoadingView(a, desc);
			WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
			// FLAG_NOT_TOUCHABLE lets touches pass through to the activity beneath, so the overlay
			// covers the screen visually without blocking input, and it keeps the screen on.
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
							| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
							| WindowManager.LayoutParams.FLAG_FULLSCREEN,
					PixelFormat.TRANSLUCENT);
			wm.addView(loadingView, params);
		} catch (Throwable e) {
			AppContextUtil.log(AppPushManager.class.getName(), e);
			loadingView = null;
			showing = false;
		}
	}

	/** 消除Loading动画 */
	@Override
	public void hideLoading() {
		// Removal follows the same main-thread rule as showing.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			removeLoadingView();
		} else {
			AppContextUtil.getInstance().postTask(new Runnable() {
				@Override
				public void run() {
					removeLoadingView();
				}
			});
		}
	}

	/** 构造加载动画 */
	public final View buildLoadingView(Activity a, String desc) {
		// detlaX and detlaY stay zero, so only the top and bottom margins set below are non-zero.
		float detlaX = 0.0f;
		float detlaY = 0.0f;
		DisplayMetrics dm = AppContextUtil.getApplication().getResources().getDisplayMetrics();
		// At density 3, 166 dp gives 498 + 0.5 = 498.5 px, which the cast to int truncates to 498.
		float popWidth = 166.0f * dm.density + 0.5f;
		float popHeight = 166.0f * dm.density + 0.5f;

		// A full-screen RelativeLayout centres a fixed square panel. This outer layout is the view
		// that showLoading adds to the window and removeLoadingView later removes.
		RelativeLayout pageLayout = new RelativeLayout(a);
		RelativeLayout.LayoutParams pageLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		pageLayout.setLayoutParams(pageLayoutParam);

		LinearLayout popLayout = new LinearLayout(a);
		RelativeLayout.LayoutParams popLayoutParam = new RelativeLayout.LayoutParams((int)popWidth, (int)popHeight);
		popLayoutParam.addRule(RelativeLayout.CENTER_IN_PARENT);
		popLayout.setLayoutParams(popLayoutParam);
		popLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		popLayout.setOrientation(LinearLayout.VERTICAL);
		Drawable bgPopDrawable = AppContextUtil.getApplication().getResources().getDrawable(Backgrounds.loading);
		popLayout.setBackgroundDrawable(bgPopDrawable);
		pageLayout.addView(popLayout);

		float proBarWidth = 70.0f * dm.density + 0.5f;
		float proBarHeight = 70.0f * dm.density + 0.5f;
		LinearLayout.LayoutParams proBarParam = new LinearLayout.LayoutParams((int)proBarWidth, (int)proBarHeight);
		// Places the spinner 28 dp below the top of the panel.
		proBarParam.setMargins((int)detlaX, (int)(28.0f * dm.density + 0.5f), (int)detlaX, (int)detlaY);
		ProgressBar progressBar = new ProgressBar(a);
		progressBar.setIndeterminate(true);
		Drawable proBarDrawable = AppContextUtil.getApplication().getResources().getDrawable(Indicators.loading);
		progressBar.setIndeterminateDrawable(proBarDrawable);
		progressBar.setLayoutParams(proBarParam);
		popLayout.addView(progressBar);

		TextView descView = new TextView(a);
		LinearLayout.LayoutParams descParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Leaves 20 dp above the text and 28 dp below it.
		descParam.setMargins((int) detlaX, (int) (20.0f * dm.density + 0.5f), (int) detlaX, (int) (28.0f * dm.density + 0.5f));
		descView.setLayoutParams(descParam);
		descView.setTextColor(Color.WHITE);
		descView.setTextSize(16);
		descView.setText(desc);
		popLayout.addView(descView);
		return pageLayout;
	}

	/**
	 * showing is reset even when no view exists or removal throws, so a later showLoading can run
	 * again.
	 */
	public final void removeLoadingView() {
		if (loadingView != null) {
			try {
				Activity a = NavigationHelper.getInstance().currentActivity();
				WindowManager wm = (WindowManager) a.getSystemService(Context.WINDOW_SERVICE);
				wm.removeViewImmediate(loadingView);
			} catch (Throwable e) {
				AppContextUtil.log(AppPushManager.class.getName(), e);
			} finally {
				loadingView = null;
				showing = false;
			}
		} else {
			showing = false;
		}
	}
}
