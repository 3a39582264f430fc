// Stand-in for AMap's location SDK (Android-only, a native location device library): one fix as
// AMapLocationClient built it from an Android Location (GCJ-02 in China when offset is on), with error code
// (0 = success), address fields from the stand-in geocoder data, and a quality report.
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {
    int errorCode, locationType, gpsAccuracyStatus = -1, satellites, trustedLevel;
    String errorInfo = "success", province = "", city = "", district = "", address = "", country = "", cityCode = "",
            adCode = "", poiName = "", street = "", streetNum = "", aoiName = "", buildingId = "", floor = "",
            locationDetail = "", coordType = "WGS84";
    boolean offset, fixLastLocation;
    AMapLocationQualityReport report;

    AMapLocation(Location fix) {
        super(fix);
    }

    AMapLocation(int errorCode, String errorInfo) {
        super("lbs");
        this.errorCode = errorCode;
        this.errorInfo = errorInfo;
    }

    public int getErrorCode() { return errorCode; }
    public String getErrorInfo() { return errorInfo; }
    public int getLocationType() { return locationType; }
    /** 1 good, 0 poor (GPS fix worse than 50 m), -1 unknown (not a GPS fix). */
    public int getGpsAccuracyStatus() { return gpsAccuracyStatus; }
    public String getLocationDetail() { return locationDetail; }
    public String getProvince() { return province; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getAddress() { return address; }
    public String getCountry() { return country; }
    public String getCityCode() { return cityCode; }
    public String getAdCode() { return adCode; }
    public String getPoiName() { return poiName; }
    public int getSatellites() { return satellites; }
    public String getStreet() { return street; }
    public String getStreetNum() { return streetNum; }
    public boolean isOffset() { return offset; }
    public String getAoiName() { return aoiName; }
    public String getBuildingId() { return buildingId; }
    public String getFloor() { return floor; }
    public boolean isFixLastLocation() { return fixLastLocation; }
    public String getCoordType() { return coordType; }
    /** 1 (within 30 m) to 4 (worse than 500 m), from the fix's accuracy; 0 when there is no fix. */
    public int getTrustedLevel() { return trustedLevel; }
    public AMapLocationQualityReport getLocationQualityReport() { return report; }
}
