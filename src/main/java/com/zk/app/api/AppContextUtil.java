/*
 * Static and instance shortcuts over AppContext.instance. The application, logger, bridge and
 * toast helper are read from it on every call, so it must be set up before any method here runs.
 * Besides plain delegation, it checks URLs against the toast helper's whitelist, posts work to the
 * main thread, and feeds a worker pool it creates on demand.
 */
package com.zk.app.api;

import android.app.Application;
import android.text.TextUtils;
import android.widget.Toast;

import io.cytanix.loader.AppContext;
import io.cytanix.loader.ToastHelper;
import io.cytanix.loader.WebPanel;

import java.util.Iterator;
import java.util.concurrent.Executors;

public final class AppContextUtil {

	/**
	 * Created eagerly; getInstance always returns this same object.
	 */
	public static final AppContextUtil instance = new AppContextUtil();

	public static Application getApplication() {
		return AppContext.instance.application;
	}
	
	public static AppContextUtil getInstance() {
		return instance;
	}
	
	public static void log(String tag, Object obj) {
		AppContext.instance.logger.log(tag, obj);
	}
	
	public void stopService() {
		AppContext.instance.bridge.stopService();
	}
	
	public boolean isDebug() {
		// The same flag that lifts the whitelist check in isWhitelisted.
		return AppContext.instance.logger.debug;
	}
	
	/** 判断地址是否匹配白名单前缀；标志位 debug 为 true 时不做限制 */
	public boolean isWhitelisted(String dataUrl) {
		ToastHelper toastHelper = AppContext.instance.toastHelper;
		// Null or empty URLs are always rejected; in debug mode any non-empty URL passes;
		// otherwise the URL must start with one listed prefix, and the prefix must end at the
		// host's port, path, query or fragment.
		if (!TextUtils.isEmpty(dataUrl)) {
			if (!AppContext.instance.logger.debug) {
				// Each whitelist entry is cast to String, so a non-String entry throws
				// ClassCastException. The first matching prefix ends the loop.
				Iterator iterator = toastHelper.whitelist.iterator();
				while (iterator.hasNext()) {
					if (WebPanel.matchesUrlPrefix(dataUrl, (String) iterator.next())) {
						return true;
					}
				}
				return false;
			}
			return true;
		}
		return false;
	}
	
	/** 提交任务到主线程 */
	public void postTask(Runnable r) {
		AppContext.instance.toastHelper.runOnMain(r);
	}
	
	public void report(String msg) {
		AppContext.instance.bridge.report(msg);
	}
	
	/** 提交任务到线程池 */
	public void submitTask(Runnable r) {
		ToastHelper toastHelper = AppContext.instance.toastHelper;
		// The pool is created lazily and recreated after shutdown; newFixedThreadPool rejects a
		// limit of zero or less.
		if (toastHelper.executor == null || toastHelper.executor.isShutdown()) {
			// The pool size is read from limit only when a pool is made, so a changed limit
			// applies only after the next shutdown.
			toastHelper.executor = Executors.newFixedThreadPool(toastHelper.limit);
		}
		// The returned Future is dropped, so an exception thrown by r stays inside it and is never
		// logged or reported.
		toastHelper.executor.submit(r);
	}
	
	public void showToast(Object s) {
		// Always uses the short duration; s goes to the toast helper as given.
		AppContext.instance.toastHelper.showToast(s, Toast.LENGTH_SHORT);
	}
}
