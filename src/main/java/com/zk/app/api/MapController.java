/*
 * Wraps a MapPlugin built from an asset resolver and forwards map view creation and map-id lookup
 * to it until destroy releases it.
 */
package com.zk.app.api;

import app.location.MapPlugin;

import android.content.Context;
import android.view.View;

import callback.AssetResolver;

import com.alibaba.fastjson.JSONObject;

/** 地图组件控制器 */
public final class MapController {

	public MapPlugin plugin;

	/**
	 * Wraps MapPlugin; once destroy() nulls the plugin, createView and getMapId return null.
	 */
	public MapController(AssetResolver host) {
		plugin = new MapPlugin(host);
	}
	
	public View createView(Context context, int containerWidth, int containerHeight, int scale, JSONObject anchor, boolean isTraffic, boolean isSatellite, boolean isTileCover, boolean useInertia,
			boolean bottomLogo, boolean indoor, boolean compass, boolean scrollZoom) {
		if (plugin != null) {
			// All arguments pass straight through to MapPlugin.createMapView.
			return plugin.createMapView(context, containerWidth, containerHeight, scale, anchor, isTraffic, isSatellite, isTileCover, useInertia, bottomLogo, indoor, compass, scrollZoom);
		}
		return null;
	}
	
	public String getMapId() {
		if (plugin != null) {
			return plugin.mapId;
		}
		return null;
	}
	
	public void destroy() {
		// Repeat calls do nothing once the plugin has been released.
		if (plugin != null) {
			plugin.destroy();
			plugin = null;
		}
	}
}
