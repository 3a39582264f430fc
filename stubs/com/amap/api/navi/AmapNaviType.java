// Stand-in for AMap's navi SDK (Android-only, a native navigation engine): how the route is travelled.
package com.amap.api.navi;

public enum AmapNaviType { DRIVER, WALK }
