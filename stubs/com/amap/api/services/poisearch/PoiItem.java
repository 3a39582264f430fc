// Stand-in for AMap's search SDK (a web service): one place of the stand-in data file (amap-pois.json).
package com.amap.api.services.poisearch;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.LatLonPoint;

public class PoiItem {
    private final JSONObject data;
    private final int distance;

    PoiItem(JSONObject data, int distance) {
        this.data = data;
        this.distance = distance;
    }

    public String getPoiId() { return data.getString("id"); }
    public String getTitle() { return data.getString("name"); }
    /** The street address. */
    public String getSnippet() { return data.getString("address"); }
    public String getTypeDes() { return data.getString("type"); }
    public LatLonPoint getLatLonPoint() { return new LatLonPoint(data.getDoubleValue("lat"), data.getDoubleValue("lng")); }
    public String getProvinceName() { return data.getString("province"); }
    public String getCityName() { return data.getString("city"); }
    public String getCityCode() { return data.getString("citycode"); }
    public String getAdName() { return data.getString("district"); }
    public String getAdCode() { return data.getString("adcode"); }
    /** Metres from a bound search's centre; -1 for other searches. */
    public int getDistance() { return distance; }

    JSONObject data() { return data; }

    @Override
    public String toString() {
        return getTitle();
    }
}
