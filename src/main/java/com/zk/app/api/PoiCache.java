package com.zk.app.api;

import location.SensorFusion;

public final class PoiCache {

	public static final PoiCache instance = new PoiCache();
	
	public static PoiCache getInstance() {
		return instance;
	}
	
	/**
	 * Both methods only forward to SensorFusion: reset() and init() respectively.
	 */
	public void initManager() {
		SensorFusion.instance.reset();
	}
	
	public void shutdown() {
		SensorFusion.init();
	}
}
