// Stand-in for AMap's search SDK (a web service): the address found for a point, taken from the nearest
// place of the stand-in data within the query's radius; all fields are empty when there is none.
package com.amap.api.services.geocoder;

import com.amap.api.services.poisearch.PoiItem;
import com.amap.api.services.poisearch.PoiStore;

public class RegeocodeAddress {
    private final String province, city, district, formatAddress;

    RegeocodeAddress(PoiItem nearest) {
        province = nearest == null ? "" : nearest.getProvinceName();
        city = nearest == null ? "" : nearest.getCityName();
        district = nearest == null ? "" : nearest.getAdName();
        formatAddress = nearest == null ? "" : PoiStore.formatAddress(nearest);
    }

    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getFormatAddress() { return formatAddress; }
}
