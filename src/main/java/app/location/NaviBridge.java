/*
 * Serves numbered requests from WebEngineManager for location, distance, coordinate conversion,
 * POI search and route navigation, replying through each request's ResultCallback. The single
 * instance made by init sets the map, search and navigation privacy flags and registers the
 * request handler and two lifecycle hooks. A navigation passes through permission requests, an
 * optional locate step when the start is missing, then the AMap route page, whose callbacks report
 * progress through finishNavi to pendingCallback. Geofences added by the map listener and the
 * position set by request 51 are kept here as shared state.
 */
package app.location;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;

import callback.ResultCallback;
import app.light.base.BaseEventHandler;
import app.light.base.StringResIds;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps.AMapException;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapsInitializer;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Poi;
import com.amap.api.navi.AMapNavi;
import com.amap.api.navi.AmapNaviPage;
import com.amap.api.navi.AmapNaviParams;
import com.amap.api.navi.AmapNaviType;
import com.amap.api.navi.AmapPageType;
import com.amap.api.navi.INaviInfoCallback;
import com.amap.api.navi.NaviSetting;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.ServiceSettings;
import com.amap.api.services.poisearch.PoiSearch;
import com.zk.app.api.CytanixAMapActivity;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.WebEngineManager;
import com.zk.app.api.NavigationHelper;

import java.util.ArrayList;

/**
 * Bridges AMap navigation, location and POI search to app event requests.
 */
public final class NaviBridge {
    /**
     * Set only by init; the request handler and the static helpers dereference it, so init must
     * run before any request arrives.
     */
    public static NaviBridge instance;

    /**
     * GeofenceRegion entries in insertion order; grows with each addGeofence and empties only on
     * reset.
     */
    public final ArrayList geofences = new ArrayList();
    /**
     * Set from the request's indoorUrl field each time startNavi begins a route.
     */
    public String routeExtra;
    /**
     * Set from the request's indoorId field each time startNavi begins a route.
     */
    public String routeTag;
    /**
     * Last position passed to setCurrentPosition, which never stores a zero coordinate;
     * navigateAfterLocate uses it as the start point.
     */
    public double currentLat;
    public double currentLng;
    /**
     * Read to decide whether an outdoor navigation is still running (request 56) and to play the
     * arrival announcement in finishNavi.
     */
    public CytanixAMapActivity naviActivity;
    /**
     * Non-null while a navigation is in progress; startNavi refuses a new one until a final
     * finishNavi or reset clears it.
     */
    public ResultCallback pendingCallback;

    /** Handles location, navigation and search requests from app events. */
    private static final class JsApiHandler extends BaseEventHandler {
        private JsApiHandler() {
        }

        @Override
        public boolean handle(String source, int request, JSONObject params, ResultCallback resultCallback) {
            // Codes 50 to 57 return true and are answered on resultCallback either here or by the
            // method they hand off to; any other code returns false, leaving the request unhandled
            // here.
            switch (request) {
                case 50:
                    if (params != null) {
                        // Request 50 passes params as the location options, with no progress
                        // display.
                        NaviBridge.instance.requestLocationPermission(false, params, resultCallback);
                    } else {
                        replyError(resultCallback);
                    }
                    return true;
                case 51:
                    if (params != null) {
                        double latitude = getDoubleField(params, "latitude");
                        double longitude = getDoubleField(params, "longitude");
                        // A zero coordinate is not stored by setCurrentPosition, yet the request
                        // is still acknowledged with a null result.
                        NaviBridge.updateLocationStatic(NaviBridge.instance, latitude, longitude);
                        resultCallback.onResult(true, false, null);
                    } else {
                        replyError(resultCallback);
                    }
                    return true;
                case 52:
                    if (params != null) {
                        // Request 52 expects objects p1 and p2; absent numeric fields read as 0.0,
                        // and the reply is the straight-line distance in metres.
                        JSONObject firstPoint = params.getJSONObject("p1");
                        double startLat = firstPoint.getDoubleValue("latitude");
                        double startLng = firstPoint.getDoubleValue("longitude");
                        JSONObject secondPoint = params.getJSONObject("p2");
                        double endLat = secondPoint.getDoubleValue("latitude");
                        double endLng = secondPoint.getDoubleValue("longitude");
                        double distance = NaviBridge.calcDistanceStatic(NaviBridge.instance, startLat, startLng, endLat, endLng);
                        resultCallback.onResult(true, false, distance);
                    } else {
                        replyError(resultCallback);
                    }
                    return true;
                case 53:
                    if (params != null) {
                        double latitude = getDoubleField(params, "latitude");
                        double longitude = getDoubleField(params, "longitude");
                        // The type code picks the source coordinate system in convertCoord; the
                        // reply holds the converted latitude and longitude.
                        int coordType = params.getIntValue("type");
                        JSONObject converted = NaviBridge.convertCoordStatic(NaviBridge.instance, latitude, longitude, coordType);
                        resultCallback.onResult(true, false, converted);
                    } else {
                        replyError(resultCallback);
                    }
                    return true;
                case 54:
                    if (params != null) {
                        String keyword = params.getString("keyword");
                        if (!TextUtils.isEmpty(keyword)) {
                            double latitude = getDoubleField(params, "latitude");
                            double longitude = getDoubleField(params, "longitude");
                            // A nearby search needs both coordinates non-zero; otherwise a
                            // non-empty city is used, and with neither, or with no keyword, the
                            // request ends in replyError.
                            if (latitude != 0.0 && longitude != 0.0) {
                                int radius = params.getIntValue("radius");
                                NaviBridge.instance.searchPoiNearby(latitude, longitude, keyword, radius, resultCallback);
                                return true;
                            }

                            String city = params.getString("city");
                            if (!TextUtils.isEmpty(city)) {
                                NaviBridge.instance.searchPoiInCity(city, keyword, resultCallback);
                                return true;
                            }
                        }
                    }
                    replyError(resultCallback);
                    return true;
                case 55:
                    if (params != null) {
                        // Field names map onto startRouteNavi: startLon is the start longitude,
                        // lat, lon and name describe the destination, indoorId becomes routeTag
                        // and indoorUrl the route extra.
                        double startLat = getDoubleField(params, "startLat");
                        double startLng = getDoubleField(params, "startLon");
                        String startName = params.getString("startName");
                        double endLat = getDoubleField(params, "lat");
                        double endLng = getDoubleField(params, "lon");
                        String endName = params.getString("name");
                        double minDistance = getDoubleField(params, "minDistance");
                        boolean withIndoorMap = params.getBooleanValue("withIndoorMap");
                        boolean autoMode = params.getBooleanValue("autoMode");
                        String routeTag = params.getString("indoorId");
                        String extra = params.getString("indoorUrl");
                        int naviMode = params.getIntValue("naviMode");
                        NaviBridge.instance.startRouteNavi(startLat, startLng, startName, endLat, endLng, endName, minDistance, withIndoorMap, autoMode, routeTag, extra, naviMode, resultCallback);
                        return true;
                    }

                    replyError(resultCallback);
                    return true;
                case 56:
                    // Sources beginning with web_ are refused while the navigation activity exists
                    // and has not ended, with a message that outdoor navigation is not finished.
                    if (source != null && source.startsWith("web_")) {
                        CytanixAMapActivity activity = NaviBridge.instance.naviActivity;
                        if (activity != null && !activity.naviEnded) {
                            resultCallback.onResult(false, false, "室外导航未结束");
                            return true;
                        }
                    }

                    if (params != null) {
                        String url = params.getString("content");
                        if (!TextUtils.isEmpty(url)) {
                            MapSdkManager.getInstance().open(url, true, resultCallback);
                            return true;
                        }
                    }

                    replyError(resultCallback);
                    return true;
                case 57:
                    // Request 57 needs no params and is answered by MapSdkManager.
                    MapSdkManager.getInstance().queryStatus(resultCallback);
                    return true;
                default:
                    return false;
            }
        }

        /** Reads a numeric field from JSON that may be typed or serialized as text. */
        private double getDoubleField(JSONObject params, String key) {
            // When getDouble yields null, the string form is parsed; if that is null too or fails
            // to parse (the failure is logged), 0.0 is returned, which callers treat as no
            // coordinate.
            Double numeric = params.getDouble(key);
            if (numeric == null) {
                String text = params.getString(key);
                if (text != null) {
                    try {
                        numeric = Double.parseDouble(text);
                    } catch (Exception error) {
                        AppContextUtil.log(JsApiHandler.class.getName(), error);
                    }
                }

                if (numeric == null) {
                    numeric = 0.0d;
                }
            }

            return numeric;
        }

    }

    private NaviBridge() {
        // Consent is marked shown and agreed for the maps, search and navigation libraries before
        // this class builds any of their clients.
        MapsInitializer.updatePrivacyShow(AppContextUtil.getApplication(), true, true);
        MapsInitializer.updatePrivacyAgree(AppContextUtil.getApplication(), true);
        ServiceSettings.updatePrivacyShow(AppContextUtil.getApplication(), true, true);
        ServiceSettings.updatePrivacyAgree(AppContextUtil.getApplication(), true);
        NaviSetting.updatePrivacyShow(AppContextUtil.getApplication(), true, true);
        NaviSetting.updatePrivacyAgree(AppContextUtil.getApplication(), true);
        // The request handler and both hooks are registered once, when the single instance is
        // built.
        WebEngineManager.getInstance().addResponseListener(new JsApiHandler());
        WebEngineManager.getInstance().setUpdateCallback((resume, data) -> onLifecycleEvent(resume, data));
        WebEngineManager.getInstance().setTokenProvider((resume, data) -> NaviBridge.this.onNaviControl(resume, data));
    }

    /**
     * With resume set, a String payload is opened as a URL; otherwise the payload names a stage,
     * where init and destroy start and stop MapSdkManager and any other value does nothing.
     */
    private static void onLifecycleEvent(boolean resume, Object data) {
        if (resume) {
            if (data instanceof String) {
                MapSdkManager.getInstance().open((String) data, true, null);
            }
        } else if (data instanceof String) {
            String stage = (String) data;
            if ("init".equals(stage)) {
                MapSdkManager.getInstance().init();
            } else if ("destroy".equals(stage)) {
                MapSdkManager.getInstance().destroy();
            }
        }
    }

    private String onNaviControl(boolean resume, Object data) {
        // On resume, stopNavi ends the navigation as an arrival (type 4), closing the route page,
        // and returns readyChange only when an arrival announcement will play; every other input
        // returns null.
        if (resume && data instanceof String) {
            String code = (String) data;
            if ("stopNavi".equals(code) && finishNavi(true, 4)) {
                return "readyChange";
            }
        }
        return null;
    }

    public static void init() {
        instance = new NaviBridge();
    }

    private static void startLocation(ResultCallback resultCallback, boolean showProgress, JSONObject options, boolean granted, Object data) {
        // A denial is answered with the localized permission-denied text; otherwise a new location
        // client, the options and the callback go to AMapLocationHandler, and a constructor
        // exception is passed to the callback as the result.
        if (!granted) {
            resultCallback.onResult(false, false, AppContextUtil.getApplication().getString(StringResIds.permissionDenied));
            return;
        }

        try {
            AMapLocationClient client = new AMapLocationClient(AppContextUtil.getApplication());
            new AMapLocationHandler(showProgress, client, options, resultCallback);
        } catch (Exception error) {
            resultCallback.onResult(false, false, error);
        }
    }

    private static boolean finishNaviStatic(NaviBridge bridge, boolean finalResult, int naviType) {
        return bridge.finishNavi(finalResult, naviType);
    }

    /**
     * naviType is sent to the caller: 1 page shown, 2 route calculated, 3 route failed,
     * 4 arrived, 5 page exited, 6 init failed. A final result (finalResult true) clears
     * pendingCallback and closes the route page. An interim result keeps the callback and sends it
     * with the second flag set. Returns true when an arrival announcement will play.
     */
    private boolean finishNavi(boolean finalResult, int naviType) {
        boolean waitEndTts = false;
        // Only an arrival asks the activity for its end announcement, and only when the activity
        // exists.
        if (naviType == 4 && naviActivity != null) {
            waitEndTts = naviActivity.playEndTts();
        }

        if (pendingCallback != null) {
            JSONObject payload = new JSONObject();
            payload.put("from", "navi");
            payload.put("naviType", naviType);
            // Example sent for a calculated route: the JSON string {"from":"navi","naviType":2}.
            String resultText = payload.toJSONString();
            if (finalResult) {
                pendingCallback.onResult(true, false, resultText);
                pendingCallback = null;
            } else {
                pendingCallback.onResult(true, true, resultText);
            }
        }

        if (finalResult) {
            // The route page is closed on every final result, even when no callback was pending.
            AmapNaviPage.getInstance().exitRouteActivity();
        }

        return waitEndTts;
    }

    private static void updateLocationStatic(NaviBridge bridge, double latitude, double longitude) {
        bridge.onLocationUpdate(latitude, longitude);
    }

    private void onLocationUpdate(double latitude, double longitude) {
        setCurrentPosition(latitude, longitude);
    }

    public void addGeofence(double latitude, double longitude, JSONObject info) {
        // Regions are appended without a duplicate check, so a place geocoded twice is stored
        // twice and findGeofence takes the earlier one.
        geofences.add(new GeofenceRegion(latitude, longitude, info));
    }

    public void startRouteNavi(double startLat, double startLng, String startName, double endLat, double endLng, String endName, double minDistance, boolean withIndoorMap, boolean autoMode, String routeTag, String routeExtra, int naviMode, ResultCallback resultCallback) {
        // A 0.0 in either destination coordinate means no destination and is refused at once with
        // a message that the destination location was not obtained.
        if (endLat == 0.0 || endLng == 0.0) {
            resultCallback.onResult(false, false, "未获取到目的地位置");
            return;
        }

        // A missing start triggers a location request first; its outcome only decides which start
        // navigateAfterLocate passes on.
        if (startLat == 0.0 || startLng == 0.0) {
            requestLocationPermission(false, null, (granted, keep, result) -> navigateAfterLocate(startName, endLat, endLng, endName, minDistance, withIndoorMap, autoMode, routeTag, routeExtra, naviMode, resultCallback, startLat, startLng, granted, keep, result));
        } else {
            requestPermissionsThenNavi(startLat, startLng, startName, endLat, endLng, endName, minDistance, withIndoorMap, autoMode, routeTag, routeExtra, naviMode, resultCallback);
        }
    }

    private void requestPermissionsThenNavi(double startLat, double startLng, String startName, double endLat, double endLng, String endName, double minDistance, boolean withIndoorMap, boolean autoMode, String routeTag, String routeExtra, int naviMode, ResultCallback resultCallback) {
        String[] permissions;

        // Android 12 (API 31) and later also need BLUETOOTH_SCAN and BLUETOOTH_CONNECT, so the
        // array grows from 7 to 9 entries.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            permissions = new String[7];
        } else {
            permissions = new String[9];
        }

        permissions[0] = "android.permission.READ_PHONE_STATE";
        permissions[1] = "android.permission.WRITE_EXTERNAL_STORAGE";
        permissions[2] = "android.permission.READ_EXTERNAL_STORAGE";
        permissions[3] = "android.permission.BLUETOOTH";
        permissions[4] = "android.permission.BLUETOOTH_ADMIN";
        permissions[5] = "android.permission.ACCESS_COARSE_LOCATION";
        permissions[6] = "android.permission.ACCESS_FINE_LOCATION";
        if (permissions.length > 7) {
            permissions[7] = "android.permission.BLUETOOTH_SCAN";
            permissions[8] = "android.permission.BLUETOOTH_CONNECT";
        }

        NavigationHelper.getInstance().requestPermissions(permissions, (granted, data) -> navigateAfterPermissions(startLat, startLng, startName, endLat, endLng, endName, minDistance, withIndoorMap, autoMode, routeTag, routeExtra, naviMode, resultCallback, granted, data));
    }

    private void navigateAfterPermissions(double startLat, double startLng, String startName, double endLat, double endLng, String endName, double minDistance, boolean withIndoorMap, boolean autoMode, String routeTag, String routeExtra, int naviMode, ResultCallback resultCallback, boolean granted, Object data) {
        // granted and data are not consulted; startNavi runs whether or not the permissions were
        // granted.
        startNavi(startLat, startLng, startName, endLat, endLng, endName, minDistance, withIndoorMap, autoMode, routeTag, routeExtra, naviMode, resultCallback);
    }

    private void startNavi(double startLat, double startLng, String startName, double endLat, double endLng, String endName, double minDistance, boolean withIndoorMap, boolean autoMode, String routeTag, String routeExtra, int naviMode, ResultCallback resultCallback) {
        Poi startPoi = null;
        // The start POI stays null unless both start coordinates are non-zero, so an unlocated
        // start reaches the route page as null.
        if (startLat != 0.0 && startLng != 0.0) {
            startPoi = new Poi(startName, new LatLng(startLat, startLng), "");
        }

        // Needs a known start and a positive minDistance: with minDistance 50 and a straight-line
        // distance of 30 metres, the request is refused with a message that the destination is
        // nearby.
        if (minDistance > 0.0 && startPoi != null) {
            double distance = Math.abs(calcDistance(startLat, startLng, endLat, endLng));
            if (distance <= minDistance) {
                resultCallback.onResult(false, false, "目的地已在附近");
                return;
            }
        }

        // One navigation at a time: while pendingCallback is held, the request is refused with a
        // message that the previous navigation has not ended; the nearness check above still runs
        // first.
        if (pendingCallback != null) {
            resultCallback.onResult(false, false, "上一次导航未结束");
            return;
        }
        Poi endPoi = new Poi(endName, new LatLng(endLat, endLng), "");
        AmapNaviType naviType;
        // naviMode 1 walks; every other value, including a missing one read as 0, drives.
        if (naviMode == 1) {
            naviType = AmapNaviType.WALK;
        } else {
            naviType = AmapNaviType.DRIVER;
        }
        AmapNaviParams naviParams;
        // autoMode opens the page with the NAVI page type instead of the default, and navigation
        // is started automatically once a route is calculated.
        if (autoMode) {
            naviParams = new AmapNaviParams(startPoi, null, endPoi, naviType, AmapPageType.NAVI);
        } else {
            naviParams = new AmapNaviParams(startPoi, null, endPoi, naviType);
        }

        // Stored before the page opens so the page callbacks below can report to it.
        pendingCallback = resultCallback;
        this.routeTag = routeTag;
        this.routeExtra = routeExtra;
        AMapNavi navi = null;
        // A failure to get the navigator is logged; the page still opens, but without the screen
        // setting or the automatic start.
        try {
            navi = AMapNavi.getInstance(AppContextUtil.getApplication());
            navi.getNaviSetting().setScreenAlwaysBright(true);
        } catch (AMapException error) {
            AppContextUtil.log(NaviBridge.class.getName(), error);
        }

        final AMapNavi finalNavi = navi;
        AmapNaviPage.getInstance().showRouteActivity(AppContextUtil.getApplication(), naviParams, new INaviInfoCallback() {
            @Override
            public void onInitNaviFailure() {
                NaviBridge.finishNaviStatic(NaviBridge.this, true, 6);
            }

            @Override
            public void onGetNavigationText(String text) {
            }

            @Override
            public void onLocationChange(AMapNaviLocation location) {
                // With a positive minDistance, any location within minDistance metres of the
                // destination ends the navigation as an arrival.
                if (minDistance > 0.0d && location != null) {
                    NaviLatLng coord = location.getCoord();
                    if (coord != null) {
                        double currentLat = coord.getLatitude();
                        double currentLng = coord.getLongitude();
                        double distance = NaviBridge.calcDistanceStatic(NaviBridge.this, endLat, endLng, currentLat, currentLng);
                        if (distance <= minDistance) {
                            NaviBridge.finishNaviStatic(NaviBridge.this, true, 4);
                        }
                    }
                }
            }

            @Override
            public void onArriveDestination(boolean success) {
                NaviBridge.finishNaviStatic(NaviBridge.this, true, 4);
            }

            @Override
            public void onExitPage(int reason) {
                NaviBridge.finishNaviStatic(NaviBridge.this, true, 5);
            }

            @Override
            public void onStrategyChanged(int strategy) {
            }

            @Override
            public void onStartNavi(int type) {
            }

            @Override
            public void onArrivedWayPoint(int index) {
            }

            @Override
            public void onCalculateRouteFailure(int errorCode) {
                NaviBridge.finishNaviStatic(NaviBridge.this, true, 3);
            }

            @Override
            public void onReCalculateRoute(int type) {
            }

            @Override
            public void onCalculateRouteSuccess(int[] ints) {
                // A calculated route is an interim result, so pendingCallback stays for later
                // events.
                NaviBridge.finishNaviStatic(NaviBridge.this, false, 2);
                if (autoMode && finalNavi != null) {
                    // Automatic mode sets the emulator speed to 120 and starts navigation with
                    // type 2; it is skipped when the navigator could not be obtained.
                    finalNavi.setEmulatorNaviSpeed(120);
                    finalNavi.startNavi(2);
                }
            }

            @Override
            public void onDayAndNightModeChanged(int mode) {
            }

            @Override
            public void onBroadcastModeChanged(int mode) {
            }

            @Override
            public void onScaleAutoChanged(boolean autoScale) {
            }

            @Override
            public void onNaviDirectionChanged(int direction) {
            }

            @Override
            public void onMapTypeChanged(int mapType) {
            }

            @Override
            public void onStopSpeaking() {
            }

            @Override
            public View getCustomNaviBottomView() {
                return null;
            }

            @Override
            public View getCustomNaviView() {
                return null;
            }

            @Override
            public View getCustomMiddleView() {
                return null;
            }
        }, CytanixAMapActivity.class);

        // Reports page shown (type 1) as an interim result once showRouteActivity returns.
        finishNavi(false, 1);
    }

    private static double calcDistanceStatic(NaviBridge bridge, double startLat, double startLon, double endLat, double endLon) {
        return bridge.calcDistance(startLat, startLon, endLat, endLon);
    }

    /**
     * Straight-line distance in metres from AMapUtils.calculateLineDistance, not a route length.
     */
    private double calcDistance(double startLat, double startLng, double endLat, double endLng) {
        LatLng start = new LatLng(startLat, startLng);
        LatLng end = new LatLng(endLat, endLng);
        return AMapUtils.calculateLineDistance(start, end);
    }

    /**
     * Forgets every geofence and the pending navigation callback without replying to it or closing
     * the route page.
     */
    public void reset() {
        geofences.clear();
        pendingCallback = null;
    }

    public JSONObject findGeofence(double latitude, double longitude) {
        // Linear scan returning the first region whose match is non-null; null when the list is
        // empty or nothing matches.
        int count = geofences.size();
        if (count > 0) {
            for (int index = 0; index < count; ++index) {
                GeofenceRegion region = (GeofenceRegion) geofences.get(index);
                JSONObject matched = region.match(latitude, longitude);
                if (matched != null) {
                    return matched;
                }
            }
        }

        return null;
    }

    private static JSONObject convertCoordStatic(NaviBridge bridge, double latitude, double longitude, int type) {
        return bridge.convertCoord(latitude, longitude, type);
    }

    private JSONObject convertCoord(double latitude, double longitude, int type) {
        CoordinateConverter.CoordType coordType;

        // Codes 1 to 6 choose the source system; 0, a missing type and any other value are treated
        // as GPS.
        switch (type) {
            case 1:
                coordType = CoordinateConverter.CoordType.BAIDU;
                break;
            case 2:
                coordType = CoordinateConverter.CoordType.MAPBAR;
                break;
            case 3:
                coordType = CoordinateConverter.CoordType.MAPABC;
                break;
            case 4:
                coordType = CoordinateConverter.CoordType.SOSOMAP;
                break;
            case 5:
                coordType = CoordinateConverter.CoordType.ALIYUN;
                break;
            case 6:
                coordType = CoordinateConverter.CoordType.GOOGLE;
                break;
            default:
                coordType = CoordinateConverter.CoordType.GPS;
                break;
        }

        CoordinateConverter converter = new CoordinateConverter(AppContextUtil.getApplication());
        converter.from(coordType);
        LatLng source = new LatLng(latitude, longitude, false);
        converter.coord(source);
        // The result holds only the converted latitude and longitude.
        LatLng converted = converter.convert();
        JSONObject result = new JSONObject();
        result.put("latitude", converted.latitude);
        result.put("longitude", converted.longitude);
        return result;
    }

    /**
     * showProgress and options are passed through unchanged to the location handler
     * started after the grant.
     */
    public void requestLocationPermission(boolean showProgress, JSONObject options, ResultCallback resultCallback) {
        // Asks for coarse and fine location plus Wi-Fi state and extra location commands;
        // startLocation receives the grant result.
        String[] permissions = new String[]{"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION", "android.permission.CHANGE_WIFI_STATE", "android.permission.ACCESS_LOCATION_EXTRA_COMMANDS"};
        NavigationHelper.getInstance().requestPermissions(permissions, (granted, data) -> startLocation(resultCallback, showProgress, options, granted, data));
    }

    public void searchPoiInCity(String city, String keyword, ResultCallback resultCallback) {
        // Keyword search limited to the given city; results reach resultCallback through
        // PoiSearchListener, and exceptions while building the search are passed to it directly.
        try {
            PoiSearch.Query query = new PoiSearch.Query(keyword, "", city);
            PoiSearch search = new PoiSearch(AppContextUtil.getApplication(), query);
            PoiSearchListener listener = new PoiSearchListener(resultCallback);
            search.setOnPoiSearchListener(listener);
            search.searchPOIAsyn();
        } catch (Exception error) {
            resultCallback.onResult(false, false, error);
        }
    }

    public void searchPoiNearby(double latitude, double longitude, String keyword, int radius, ResultCallback resultCallback) {
        try {
            // Keyword search with no city, limited by the bound below to a circle of radius metres
            // around the point.
            PoiSearch.Query query = new PoiSearch.Query(keyword, "", "");
            PoiSearch search = new PoiSearch(AppContextUtil.getApplication(), query);
            PoiSearch.SearchBound bound = new PoiSearch.SearchBound(new LatLonPoint(latitude, longitude), radius);
            search.setBound(bound);
            PoiSearchListener listener = new PoiSearchListener(resultCallback);
            search.setOnPoiSearchListener(listener);
            search.searchPOIAsyn();
        } catch (Exception error) {
            resultCallback.onResult(false, false, error);
        }
    }

    public void setCurrentPosition(double latitude, double longitude) {
        // A zero in either coordinate is ignored and the previous position kept:
        // setCurrentPosition(0.0, 121.5) changes nothing.
        if (latitude != 0.0 && longitude != 0.0) {
            currentLat = latitude;
            currentLng = longitude;
        }
    }

    private void navigateAfterLocate(String startName, double endLat, double endLng, String endName, double minDistance, boolean withIndoorMap, boolean autoMode, String routeTag, String routeExtra, int naviMode, ResultCallback resultCallback, double startLat, double startLng, boolean granted, boolean keep, Object result) {
        // When the locate request succeeds the stored currentLat/currentLng become the start;
        // otherwise the zero start is passed on and startNavi gives the route page no start POI.
        if (granted) {
            requestPermissionsThenNavi(currentLat, currentLng, startName, endLat, endLng, endName, minDistance, withIndoorMap, autoMode, routeTag, routeExtra, naviMode, resultCallback);
        } else {
            requestPermissionsThenNavi(startLat, startLng, startName, endLat, endLng, endName, minDistance, withIndoorMap, autoMode, routeTag, routeExtra, naviMode, resultCallback);
        }
    }
}
