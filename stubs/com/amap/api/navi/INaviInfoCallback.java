// Stand-in for AMap's navi SDK (Android-only, a native navigation engine): what the route screen reports.
// The stand-in engine calls onInitNaviFailure, onCalculateRouteSuccess/Failure, onStartNavi,
// onLocationChange, onArriveDestination and onExitPage, and asks for the three custom views; the rest
// report engine events (re-routing, day/night, broadcast mode...) that it never has.
package com.amap.api.navi;

import android.view.View;

import com.amap.api.navi.model.AMapNaviLocation;

public interface INaviInfoCallback {
    void onInitNaviFailure();
    void onGetNavigationText(String text);
    void onLocationChange(AMapNaviLocation location);
    void onArriveDestination(boolean success);
    void onExitPage(int reason);
    void onStrategyChanged(int strategy);
    void onStartNavi(int type);
    void onArrivedWayPoint(int index);
    void onCalculateRouteFailure(int errorCode);
    void onReCalculateRoute(int type);
    void onCalculateRouteSuccess(int[] routeIds);
    void onDayAndNightModeChanged(int mode);
    void onBroadcastModeChanged(int mode);
    void onScaleAutoChanged(boolean autoScale);
    void onNaviDirectionChanged(int direction);
    void onMapTypeChanged(int mapType);
    void onStopSpeaking();
    View getCustomNaviBottomView();
    View getCustomNaviView();
    View getCustomMiddleView();
}
