package com.zk.app.api;

import app.location.MapPlugin;

import android.content.Context;
import android.view.View;

import callback.AssetResolver;

import com.alibaba.fastjson.JSONObject;

/** 地图组件控制器 */
public final class MapController {

	public MapPlugin loader;

	/**
	 * Wraps MapPlugin; once destroy() nulls the loader, createView and getMapId return null.
	 */
	public MapController(AssetResolver host) {
		loader = new MapPlugin(host);
	}
	
	public View createView(Context context, int containerWidth, int containerHeight, int scale, JSONObject anchor, boolean isTraffic, boolean isSatellite, boolean isTileCover, boolean useInertia,
			boolean bottomLogo, boolean indoor, boolean compass, boolean scrollZoom) {
		if (loader != null) {
			return loader.createMapView(context, containerWidth, containerHeight, scale, anchor, isTraffic, isSatellite, isTileCover, useInertia, bottomLogo, indoor, compass, scrollZoom);
		}
		return null;
	}
	
	public String getMapId() {
		if (loader != null) {
			return loader.mapId;
		}
		return null;
	}
	
	public void destroy() {
		if (loader != null) {
			loader.destroy();
			loader = null;
		}
	}
}
