// Stand-in for AMap's search SDK (a web service): reverse geocoding from the stand-in data (PoiStore). The
// answer comes asynchronously on the main looper with code 1000. Refuses to start (AMapException) until the
// privacy terms are agreed in ServiceSettings.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiStore;

public class GeocodeSearch {
    /** Coordinate types of a query: AMap's own (GCJ-02) or GPS (WGS-84, converted first). */
    public static final String AMAP = "autonavi";
    public static final String GPS = "gps";

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int code);
        void onGeocodeSearched(GeocodeResult result, int code);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) throws AMapException {
        ServiceSettings.checkPrivacy();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(RegeocodeQuery query) {
        double lat = query.getPoint().getLatitude(), lng = query.getPoint().getLongitude();
        if (GPS.equals(query.getLatLonType())) {
            LatLng gcj = CoordinateConverter.gpsToGcj(lat, lng);
            lat = gcj.latitude;
            lng = gcj.longitude;
        }
        RegeocodeResult result = new RegeocodeResult(query, new RegeocodeAddress(PoiStore.nearest(lat, lng, query.getRadius())));
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, AMapException.CODE_AMAP_SUCCESS);
            }
        });
    }
}
