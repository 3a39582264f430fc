/*
 * Hosts the AMap route and navigation screen and relays activity and permission results to the
 * loader's plugin bridge. It also preloads a hidden web page to show once navigation ends.
 * onCreate registers the activity with NaviBridge and, when NaviBridge holds route extra data,
 * loads that page over the decor view. playEndTts speaks a closing phrase; when the speech ends or
 * cannot start, onNaviEnd reveals the page and lets Back walk its history. exitPending lets one
 * finish call be absorbed while the end page is pending, and release drops the static reference,
 * the TTS listener and the page.
 */
package com.zk.app.api;

import app.light.base.ActivityLightBridge;
import app.location.NaviBridge;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import callback.LightActivityHost;
import callback.WebEventListener;

import com.amap.api.maps.AMapException;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapRouteActivity;
import com.amap.api.navi.TTSPlayListener;

public class CytanixAMapActivity extends AmapRouteActivity implements LightActivityHost, WebEventListener {

	public WebViewHolder naviPage;
	public ActivityLightBridge pluginBridge;
	/**
	 * Set only by onNaviEnd; from then on Back goes through the end page's web history first.
	 */
	public boolean naviEnded;
	/**
	 * Stops the closing phrase from being spoken twice; once set, it stays true.
	 */
	public boolean ttsPlaying;
	/**
	 * Set by playEndTts so that the next finish call is swallowed; that call clears it instead of
	 * closing the activity.
	 */
	public boolean exitPending;
	public TTSPlayListener ttsListener;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only after navigation has ended and the end page could go back;
		// otherwise AMap handles it.
		if (naviEnded && keyCode == KeyEvent.KEYCODE_BACK && naviPage != null && naviPage.goBack()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (pluginBridge != null) {
			pluginBridge.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (pluginBridge != null) {
			pluginBridge.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The screen is kept on only while the activity is in the foreground.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onResume() {
		super.onResume();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static back-reference for NaviBridge; release() clears it so the destroyed activity is
		// not held.
		NaviBridge.instance.naviActivity = this;
		pluginBridge = new ActivityLightBridge(this, this);
		// The bridge is resumed and set to keep its views once here, not from onResume/onPause.
		pluginBridge.onResume();
		pluginBridge.keepViews();
		// 预先加载结束页（先隐藏），导航结束后再显示
		if (!TextUtils.isEmpty(NaviBridge.instance.routeExtra)) {
			// The holder is keyed by routeTag, while routeExtra supplies the page to create and
			// load.
			naviPage = new WebViewHolder(NaviBridge.instance.routeTag);
			View pageView = naviPage.createView(AppContextUtil.getApplication(), NaviBridge.instance.routeExtra);
			if (pageView != null) {
				View root = getWindow().getDecorView();
				if (root instanceof ViewGroup) {
					((ViewGroup) root).addView(pageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
					// The page is added invisible so it can load now and be shown at once by
					// onNaviEnd.
					pageView.setVisibility(View.INVISIBLE);
				}
				naviPage.loadUrl(NaviBridge.instance.routeExtra);
			}
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
		if (pluginBridge != null) {
			pluginBridge.onDestroy();
			pluginBridge = null;
		}
	}

	@Override
	public void onLoadStarted() {}

	@Override
	public boolean onLoadError(String url, int errorCode, CharSequence description) {
		AppContextUtil.log(getClass().getName(), url + "\n" + errorCode + "\n" + description);
		return false;
	}

	@Override
	public boolean onInterceptBack(boolean current, Bundle bundle) {
		return false;
	}

	@Override
	public void finish() {
		// When playEndTts has set exitPending, this call is absorbed and the flag cleared so the
		// end page can appear; the next finish closes the activity.
		if (!exitPending) {
			release();
			super.finish();
		} else {
			exitPending = false;
		}
	}

	/** 在主线程中处理导航结束逻辑 */
	public final void onNaviEnd() {
		naviEnded = true;
		if (naviPage != null) {
			naviPage.getWebView().setVisibility(View.VISIBLE);
			naviPage.attachCallback(this);
		}
		// AMapNavi is destroyed here only when the navi page reports that its manager should go on
		// exit.
		if (AmapNaviPage.getInstance().needDestroyManagerOnExit()) {
			AMapNavi.destroy();
		}
	}

	/** 播放导航结束语音提示，返回 true 表示结束页即将展示 */
	public boolean playEndTts() {
		if (naviPage != null) {
			// Set on every call that has an end page, even after TTS has already played, so the
			// next finish is absorbed.
			exitPending = true;
			if (!ttsPlaying) {
				ttsPlaying = true;
				boolean started = false;
				try {
					AMapNavi mapNavi = AMapNavi.getInstance(AppContextUtil.getApplication());
					// If playTTS does not start, onNaviEnd runs at once below; otherwise it waits
					// for the listener.
					started = mapNavi.playTTS("室外导航结束", true);
					if (started) {
						ttsListener = new TTSPlayListener() {
							@Override
							public void onPlayStart(String speech) {}

							@Override
							public void onPlayEnd(String speech) {
								// Only the end of this exact phrase triggers the end page. The
								// listener removes itself first so it acts once.
								if (speech != null && speech.contains("室外导航结束") && ttsListener != null) {
									try {
										AMapNavi.getInstance(AppContextUtil.getApplication()).removeTTSPlayListener(ttsListener);
										ttsListener = null;
									} catch (Exception e) {
										AppContextUtil.log(getClass().getName(), e);
									}
									// onNaviEnd touches views, so when the callback arrives off
									// the main thread the call is posted instead.
									if (Looper.myLooper() == Looper.getMainLooper()) {
										onNaviEnd();
									} else {
										AppContextUtil.getInstance().postTask(this::runNaviEnd);
									}
								}
							}

							private void runNaviEnd() {
								onNaviEnd();
							}
						};
						mapNavi.addTTSPlayListener(ttsListener);
					}
				} catch (Exception e) {
					AppContextUtil.log(getClass().getName(), e);
				}
				// Also covers exceptions from getInstance or playTTS, so the end page still
				// appears.
				if (!started) {
					onNaviEnd();
				}
			}
			// Returns true whenever an end page exists, whether or not speech started.
			return true;
		}
		return false;
	}

	/** 释放资源 */
	public final void release() {
		// 清除静态引用
		NaviBridge.instance.naviActivity = null;
		if (ttsListener != null) {
			try {
				AMapNavi.getInstance(AppContextUtil.getApplication()).removeTTSPlayListener(ttsListener);
			} catch (AMapException e) {
				throw new RuntimeException(e);
			}
			ttsListener = null;
		}
		// Destroys the preloaded end page and drops it, so onNaviEnd and Back handling skip it
		// afterwards.
		if (naviPage != null) {
			naviPage.destroy();
			naviPage = null;
		}
	}
}
