// Stand-in for AMap's navi SDK (Android-only, a native navigation engine): hears the engine's speech start and end.
package com.amap.api.navi;

public interface TTSPlayListener {
    void onPlayStart(String speech);
    void onPlayEnd(String speech);
}
