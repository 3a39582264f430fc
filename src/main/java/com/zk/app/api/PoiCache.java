package com.zk.app.api;

import app.location.NaviBridge;

public final class PoiCache {

	public static final PoiCache instance = new PoiCache();
	
	public static PoiCache getInstance() {
		return instance;
	}
	
	/**
	 * Both methods only forward to NaviBridge: init() and reset() respectively.
	 */
	public void initManager() {
		NaviBridge.init();
	}
	
	public void shutdown() {
		NaviBridge.instance.reset();
	}
}
