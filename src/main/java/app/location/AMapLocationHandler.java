/*
 * Turns one location request on a supplied AMap client into a single callback result. The
 * constructor reads needAddress, builds an option from the JSON (or a bare no-address option when
 * the JSON is null), attaches itself as listener and restarts the client. The first
 * onLocationChanged then detaches the listener, drops the client, and reports either an error or
 * the JSON from locationToJson. locationToJson also hands the coordinates to NaviBridge, with the
 * address fields as well when needAddress is set. buildOption and locationToJson both read the
 * needAddress state.
 */
package app.location;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.AMapLocationQualityReport;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.NavigationHelper;
import app.light.base.StringResIds;
import callback.ResultCallback;

/**
 * Each instance serves one request: after its first location callback it no longer holds the
 * client, callback or activity.
 */
public final class AMapLocationHandler implements AMapLocationListener {

    /**
     * Captured at construction; a null or finishing activity turns the result into a failure.
     */
    public Activity activity;
    /**
     * False unless the JSON's isNeedAddress is true, since getBooleanValue yields false for an
     * absent key.
     */
    public boolean needAddress;
    public final boolean showProgress;
    /**
     * Set to null after the first result, so it is invoked at most once.
     */
    public ResultCallback callback;
    /**
     * Cleared in onLocationChanged after the listener is unregistered.
     */
    public AMapLocationClient client;

    public AMapLocationHandler(boolean showProgress, AMapLocationClient client, JSONObject jsonObject, ResultCallback callback) {

        final AMapLocationClientOption option;
        if (jsonObject != null) {
            // needAddress must be set before buildOption runs, because buildOption copies it into
            // the option it returns.
            needAddress = jsonObject.getBooleanValue("isNeedAddress");
            option = buildOption(jsonObject);
        } else {
            option = new AMapLocationClientOption().setNeedAddress(false);
        }

        client.setLocationOption(option);
        client.setLocationListener(this);
        // Stopping before starting restarts the client, so the request runs with the option and
        // listener just set.
        client.stopLocation();
        client.startLocation();

        // report(null) here is paired with stopService() in onLocationChanged, and both run only
        // when showProgress is true.
        if (showProgress) {
            AppContextUtil.getInstance().report(null);
        }

        this.showProgress = showProgress;
        this.client = client;
        this.callback = callback;
        // The activity is taken as it is at construction, not when the result arrives.
        this.activity = NavigationHelper.getInstance().currentActivity();
    }

    /**
     * Applies the global client settings found in the JSON and builds the per-request options.
     */
    public AMapLocationClientOption buildOption(JSONObject jsonObject) {
        // These first settings go through static methods, so they are not part of the returned
        // option. Each is applied only when its key is present.
        Boolean isDownloadCoordinateConvertLibrary = jsonObject.getBoolean("isDownloadCoordinateConvertLibrary");
        if (isDownloadCoordinateConvertLibrary != null) {
            AMapLocationClientOption.setDownloadCoordinateConvertLibrary(isDownloadCoordinateConvertLibrary);
        }
        Boolean isOpenAlwaysScanWifi = jsonObject.getBoolean("isOpenAlwaysScanWifi");
        if (isOpenAlwaysScanWifi != null) {
            //noinspection deprecation
            AMapLocationClientOption.setOpenAlwaysScanWifi(isOpenAlwaysScanWifi);
        }
        Integer scanWifiInterval = jsonObject.getInteger("scanWifiInterval");
        if (scanWifiInterval != null) {
            //noinspection deprecation
            AMapLocationClientOption.setScanWifiInterval(scanWifiInterval);
        }
        Integer locationProtocol = jsonObject.getInteger("locationProtocol");
        if (locationProtocol != null) {
            AMapLocationClientOption.AMapLocationProtocol protocol = null;
            // Only 1 selects HTTPS; any other value, e.g. 0 or 5, selects HTTP.
            switch (locationProtocol) {
                default:
                    protocol = AMapLocationClientOption.AMapLocationProtocol.HTTP;
                    break;
                case 1:
                    protocol = AMapLocationClientOption.AMapLocationProtocol.HTTPS;
                    break;
            }
            AMapLocationClientOption.setLocationProtocol(protocol);
        }

        // Per-request settings start from a fresh option. A key missing from the JSON leaves that
        // option's default in place, because getBoolean, getInteger and getFloat return null for
        // absent keys.
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setNeedAddress(needAddress);
        Integer geoLanguage = jsonObject.getInteger("geoLanguage");
        if (geoLanguage != null) {
            AMapLocationClientOption.GeoLanguage language = null;
            // 1 maps to ZH and 2 to EN; any other number gives DEFAULT.
            switch (geoLanguage) {
                default:
                    language = AMapLocationClientOption.GeoLanguage.DEFAULT;
                    break;
                case 1:
                    language = AMapLocationClientOption.GeoLanguage.ZH;
                    break;
                case 2:
                    language = AMapLocationClientOption.GeoLanguage.EN;
                    break;
            }
            option.setGeoLanguage(language);
        }
        Integer locationMode = jsonObject.getInteger("locationMode");
        if (locationMode != null) {
            AMapLocationClientOption.AMapLocationMode mode = null;
            // 0 gives Battery_Saving and 1 gives Device_Sensors; every other value, such as 2,
            // gives Hight_Accuracy.
            switch (locationMode) {
                case 0:
                    mode = AMapLocationClientOption.AMapLocationMode.Battery_Saving;
                    break;
                case 1:
                    mode = AMapLocationClientOption.AMapLocationMode.Device_Sensors;
                    break;
                default:
                    mode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy;
                    break;
            }
            option.setLocationMode(mode);
        }
        Integer locationPurpose = jsonObject.getInteger("locationPurpose");
        if (locationPurpose != null) {
            AMapLocationClientOption.AMapLocationPurpose purpose = null;
            // 0, 1 and 2 map to SignIn, Transport and Sport.
            switch (locationPurpose) {
                case 0:
                    purpose = AMapLocationClientOption.AMapLocationPurpose.SignIn;
                    break;
                case 1:
                    purpose = AMapLocationClientOption.AMapLocationPurpose.Transport;
                    break;
                case 2:
                    purpose = AMapLocationClientOption.AMapLocationPurpose.Sport;
                    break;
            }
            option.setLocationPurpose(purpose);
        }
        Boolean isMockEnable = jsonObject.getBoolean("isMockEnable");
        if (isMockEnable != null) {
            option.setMockEnable(isMockEnable);
        }
        Integer interval = jsonObject.getInteger("interval");
        if (interval != null) {
            option.setInterval(interval);
        }
        Boolean isOnceLocation = jsonObject.getBoolean("isOnceLocation");
        if (isOnceLocation != null) {
            option.setOnceLocation(isOnceLocation);
        }
        Boolean isWifiScan = jsonObject.getBoolean("isWifiScan");
        if (isWifiScan != null) {
            option.setWifiScan(isWifiScan);
        }
        Boolean isKillProcess = jsonObject.getBoolean("isKillProcess");
        if (isKillProcess != null) {
            //noinspection deprecation
            option.setKillProcess(isKillProcess);
        }
        Boolean isGpsFirst = jsonObject.getBoolean("isGpsFirst");
        if (isGpsFirst != null) {
            option.setGpsFirst(isGpsFirst);
        }
        Integer httpTimeOut = jsonObject.getInteger("httpTimeOut");
        if (httpTimeOut != null) {
            option.setHttpTimeOut(httpTimeOut);
        }
        Boolean isOffset = jsonObject.getBoolean("isOffset");
        if (isOffset != null) {
            option.setOffset(isOffset);
        }
        Boolean isLocationCacheEnable = jsonObject.getBoolean("isLocationCacheEnable");
        if (isLocationCacheEnable != null) {
            option.setLocationCacheEnable(isLocationCacheEnable);
        }
        Boolean isOnceLocationLatest = jsonObject.getBoolean("isOnceLocationLatest");
        if (isOnceLocationLatest != null) {
            option.setOnceLocationLatest(isOnceLocationLatest);
        }
        Boolean isSensorEnable = jsonObject.getBoolean("isSensorEnable");
        if (isSensorEnable != null) {
            option.setSensorEnable(isSensorEnable);
        }
        Integer lastLocationLifeCycle = jsonObject.getInteger("lastLocationLifeCycle");
        if (lastLocationLifeCycle != null) {
            option.setLastLocationLifeCycle(lastLocationLifeCycle);
        }
        Float deviceModeDistanceFilter = jsonObject.getFloat("deviceModeDistanceFilter");
        if (deviceModeDistanceFilter != null) {
            option.setDeviceModeDistanceFilter(deviceModeDistanceFilter);
        }
        return option;
    }

    /**
     * Flattens an AMapLocation into a JSON object for the callback. With needAddress, latitude,
     * longitude and the four address fields are built in a separate object, passed to
     * NaviBridge.addGeofence, then copied in; without it only the two coordinates go in. Either
     * way the coordinates go to NaviBridge.setCurrentPosition before the remaining fields are
     * added.
     */
    public final JSONObject locationToJson(AMapLocation location) {

        final JSONObject map = new JSONObject();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        if (needAddress) {
            JSONObject position = new JSONObject();
            position.put("latitude", latitude);
            position.put("longitude", longitude);
            position.put("province", location.getProvince());
            position.put("city", location.getCity());
            position.put("district", location.getDistrict());
            position.put("address", location.getAddress());
            NaviBridge.instance.addGeofence(latitude, longitude, position);
            // putAll copies the entries, so the result holds them at top level rather than under a
            // nested key.
            map.putAll(position);
        } else {
            map.put("latitude", latitude);
            map.put("longitude", longitude);
        }
        NaviBridge.instance.setCurrentPosition(latitude, longitude);
        map.put("gpsAccuracyStatus", location.getGpsAccuracyStatus());
        map.put("locationType", location.getLocationType());
        map.put("locationDetail", location.getLocationDetail());
        map.put("errorCode", location.getErrorCode());
        map.put("errorInfo", location.getErrorInfo());
        map.put("country", location.getCountry());
        map.put("cityCode", location.getCityCode());
        map.put("adCode", location.getAdCode());
        map.put("poiName", location.getPoiName());
        map.put("satellites", location.getSatellites());
        map.put("street", location.getStreet());
        map.put("streetNum", location.getStreetNum());
        map.put("isOffset", location.isOffset());
        map.put("aoiName", location.getAoiName());
        map.put("buildingId", location.getBuildingId());
        map.put("floor", location.getFloor());
        map.put("isFixLastLocation", location.isFixLastLocation());
        map.put("isMock", location.isMock());
        map.put("accuracy", location.getAccuracy());
        map.put("bearing", location.getBearing());
        map.put("altitude", location.getAltitude());
        map.put("speed", location.getSpeed());
        map.put("provider", location.getProvider());
        map.put("coordType", location.getCoordType());
        map.put("trustedLevel", location.getTrustedLevel());
        // The quality report is nested under locationQualityReport only when the location carries
        // one; otherwise the key is absent.
        AMapLocationQualityReport report = location.getLocationQualityReport();
        if (report != null) {
            JSONObject reportMap = new JSONObject();
            reportMap.put("isWifiAble", report.isWifiAble());
            reportMap.put("gpsStatus", report.getGPSStatus());
            reportMap.put("gpsSatellites", report.getGPSSatellites());
            reportMap.put("networkType", report.getNetworkType());
            reportMap.put("netUseTime", report.getNetUseTime());
            reportMap.put("adviseMessage", report.getAdviseMessage());
            map.put("locationQualityReport", reportMap);
        }
        return map;
    }

    /**
     * Delivers at most one result per handler. The listener is removed and the client dropped
     * first, and callback and activity are cleared at the end, so a later call finds no callback
     * to invoke.
     */
    @Override
    public void onLocationChanged(AMapLocation location) {
        if (this.client != null) {
            this.client.unRegisterLocationListener(this);
            this.client = null;
        }
        if (this.showProgress) {
            AppContextUtil.getInstance().stopService();
        }
        // The activity is checked before the location, so a null or finishing activity gives the
        // failure result even when a location arrived. Its message comes from the string resource
        // activityFinished.
        if (this.activity == null || this.activity.isFinishing()) {
            if (this.callback != null) {
                this.callback.onResult(false, false, AppContextUtil.getApplication().getString(StringResIds.activityFinished));
            }
        } else if (this.callback != null) {
            // A null location is reported as failure with a fixed message literal. A non-null one
            // is reported as success even if its errorCode is nonzero, and the code travels in the
            // JSON.
            if (location == null) {
                this.callback.onResult(false, false, "\u5b9a\u4f4d\u5931\u8d25");
            } else {
                this.callback.onResult(true, false, locationToJson(location));
            }
        }
        this.callback = null;
        this.activity = null;
    }
}
