// Stand-in for AMap's navi SDK (Android-only, a native navigation engine): which page the route screen opens
// on: the route overview (navigation starts on its button) or navigation itself.
package com.amap.api.navi;

public enum AmapPageType { ROUTE, NAVI }
