// Stand-in for the data behind AMap's search web service: the places in /amap-pois.json on the class path
// (stubs/amap-pois.json), which POI search, reverse geocoding and location addresses answer from.
package com.amap.api.services.poisearch;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class PoiStore {
    private static List<PoiItem> items;

    static synchronized List<PoiItem> all() {
        if (items == null) {
            List<PoiItem> loaded = new ArrayList<>();
            try (InputStream in = PoiStore.class.getResourceAsStream("/amap-pois.json")) {
                JSONArray array = in == null ? new JSONArray() : JSON.parseArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < array.size(); i++) {
                    loaded.add(new PoiItem(array.getJSONObject(i), -1));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            items = loaded;
        }
        return items;
    }

    static double distance(PoiItem p, double lat, double lng) {
        return AMapUtils.calculateLineDistance(new LatLng(lat, lng), new LatLng(p.getLatLonPoint().getLatitude(), p.getLatLonPoint().getLongitude()));
    }

    /** The closest place within maxMetres of the point, or null. */
    public static PoiItem nearest(double lat, double lng, double maxMetres) {
        PoiItem best = null;
        double bestDistance = maxMetres;
        for (PoiItem p : all()) {
            double d = distance(p, lat, lng);
            if (d <= bestDistance) {
                best = p;
                bestDistance = d;
            }
        }
        return best;
    }

    /** Province, city (when it differs, as in municipalities), district and street address in one line. */
    public static String formatAddress(PoiItem p) {
        String city = p.getCityName().equals(p.getProvinceName()) ? "" : p.getCityName();
        return p.getProvinceName() + city + p.getAdName() + p.getSnippet();
    }
}
