package com.zk.app.api;

import app.location.NaviBridge;

public final class PoiCache {

	public static final PoiCache instance = new PoiCache();
	
	public static PoiCache getInstance() {
		return instance;
	}
	
	/**
	 * Both methods only forward to NaviBridge: reset() and init() respectively.
	 */
	public void initManager() {
		NaviBridge.instance.reset();
	}
	
	public void shutdown() {
		NaviBridge.init();
	}
}
