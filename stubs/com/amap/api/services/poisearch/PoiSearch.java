// Stand-in for AMap's search SDK (a web service): keyword search over the stand-in data (PoiStore). A place
// matches when one of the keyword's "|"-separated terms is in its name, address or type, the category (if
// any) is in its type, the city (if any) is its city name, city code or adcode, and, with a bound, it lies
// within the radius (3000 m when none is given; results sorted nearest first). The answer comes
// asynchronously on the main looper with code 1000, or 1901 and no result for an empty keyword and category.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;

import java.util.ArrayList;
import java.util.Comparator;

public class PoiSearch {
    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int code);
        void onPoiItemSearched(PoiItem item, int code);
    }

    public static class Query {
        private final String keyword, category, city;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword == null ? "" : keyword;
            this.category = category == null ? "" : category;
            this.city = city == null ? "" : city;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radius;

        public SearchBound(LatLonPoint center, int radiusInMeters) {
            this.center = center;
            this.radius = radiusInMeters > 0 ? radiusInMeters : 3000;
        }
    }

    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) throws AMapException {
        ServiceSettings.checkPrivacy();
        this.query = query;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    /**
     * This stub delivers every match in one result page, whereas AMap's POI search service returns
     * its results in pages, whose size and number are set on the query.
     */
    public void searchPOIAsyn() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (query.keyword.isEmpty() && query.category.isEmpty()) {
                listener.onPoiSearched(null, AMapException.CODE_AMAP_CLIENT_INVALID_PARAMETER);
                return;
            }
            ArrayList<PoiItem> found = new ArrayList<>();
            for (PoiItem p : PoiStore.all()) {
                int distance = -1;
                if (bound != null) {
                    distance = (int) Math.round(PoiStore.distance(p, bound.center.getLatitude(), bound.center.getLongitude()));
                }
                if (matchesKeyword(p) && p.getTypeDes().contains(query.category) && matchesCity(p) && (bound == null || distance <= bound.radius)) {
                    found.add(new PoiItem(p.data(), distance));
                }
            }
            found.sort(Comparator.comparingInt(PoiItem::getDistance));
            listener.onPoiSearched(new PoiResult(found), AMapException.CODE_AMAP_SUCCESS);
        });
    }

    private boolean matchesKeyword(PoiItem p) {
        if (query.keyword.isEmpty()) {
            return true;
        }
        String text = (p.getTitle() + " " + p.getSnippet() + " " + p.getTypeDes()).toLowerCase();
        for (String term : query.keyword.toLowerCase().split("\\|")) {
            if (!term.trim().isEmpty() && text.contains(term.trim())) {
                return true;
            }
        }
        return false;
    }

    private boolean matchesCity(PoiItem p) {
        String c = query.city;
        return c.isEmpty() || c.equals(p.getCityCode()) || c.equals(p.getAdCode()) || p.getCityName().startsWith(c) || c.startsWith(p.getCityName());
    }
}
