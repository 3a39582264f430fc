/*
 * Turns one AMap POI search outcome into a single answer. On failure it sends the localized error
 * text plus the numeric code; on success it sends a JSON array with one flat object per place
 * found. The listener holds only its callback, so one instance serves one search and answers it
 * once, with keep false.
 */
package app.location;

import app.light.base.StringResIds;

import callback.ResultCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.poisearch.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.zk.app.api.AppContextUtil;

/**
 * Answers one POI search (NaviBridge code 54): the places found as a JSON array, an empty array
 * when none, or the error message followed by the search's error code.
 */
public final class PoiSearchListener implements PoiSearch.OnPoiSearchListener {
    private final ResultCallback callback;

    public PoiSearchListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onPoiSearched(PoiResult result, int code) {
        // Any code other than the success constant fails, even if result holds places. Example:
        // code 7 gives the errorMessage text, a full-width colon, then 7.
        if (code != AMapException.CODE_AMAP_SUCCESS) {
            callback.onResult(false, false, AppContextUtil.getApplication().getString(StringResIds.errorMessage) + "：" + code);
            return;
        }

        JSONArray places = new JSONArray();
        // A null result or a null POI list is still a success, answered with an empty array.
        if (result != null && result.getPois() != null) {
            for (PoiItem item : result.getPois()) {
                JSONObject place = new JSONObject();
                place.put("id", item.getPoiId());
                place.put("name", item.getTitle());
                place.put("address", item.getSnippet());
                LatLonPoint point = item.getLatLonPoint();
                // A place without a point lacks the latitude and longitude keys rather than
                // holding zeros.
                if (point != null) {
                    place.put("latitude", point.getLatitude());
                    place.put("longitude", point.getLongitude());
                }
                place.put("distance", item.getDistance());
                place.put("province", item.getProvinceName());
                place.put("city", item.getCityName());
                // The district comes from the item's ad name.
                place.put("district", item.getAdName());
                places.add(place);
            }
        }
        callback.onResult(true, false, places);
    }

    /**
     * Single-item lookups never answer the callback; only list searches reach it.
     */
    @Override
    public void onPoiItemSearched(PoiItem item, int code) {
    }
}
