// Stand-in for AMap's maps/navi SDK (Android-only native libraries): the checked error they raise, e.g. when
// the navigation engine is asked for before its privacy terms are agreed.
package com.amap.api.maps;

public class AMapException extends Exception {
    public AMapException(String message) {
        super(message);
    }
}
