/*
 * Embeds an AMap TextureMapView and drives it from requests that arrive through an event handler
 * registered with WebEngineManager. createMapView builds the view and the map and wires
 * mapListener to camera, marker and reverse-geocode events. JsHandler takes requests tagged with a
 * map id and a numeric code, declines those for another id, and sends each known code to one of
 * the methods below, which changes the map and replies through the ResultCallback. Marker and
 * location icons come from asset paths resolved by the AssetResolver, decoded, scaled and cached.
 * Most map methods return early while aMap is null (before createMapView or after destroy), and
 * destroy unregisters the handler and releases the view, listener and cache.
 */
package app.location;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;

import app.light.base.BaseEventHandler;

import callback.AssetResolver;
import callback.ResultCallback;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapOptions;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.UiSettings;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.zk.app.api.AppContextUtil;
import com.zk.app.api.WebEngineManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MapPlugin {

  /**
   * Receives camera, marker and geocode events from the map and forwards them to assetResolver or
   * to flowMarker; destroy cancels its pending work and clears it.
   */
  public MapInteractionListener mapListener;
  public AMap aMap;
  public TextureMapView textureMapView;
  public GeocodeSearch geocodeSearch;
  /**
   * Raw LruCache mapping the icon string as given (not the resolved path) to its BitmapDescriptor;
   * with the default entry size of 1, it keeps at most 80 icons.
   */
  public LruCache bitmapCache;
  /**
   * Marker that tracks the camera target through onCameraMoved; set by updateMap for an entry
   * flagged isFlowMarker.
   */
  public Marker flowMarker;
  public JsHandler jsHandler;
  public AssetResolver assetResolver;
  /**
   * Per-instance id; handle compares it with the id carried by each request, so several plugins
   * can share one WebEngineManager.
   */
  public final String mapId = "map_" + System.currentTimeMillis();

  /**
   * Bridges incoming requests to the plugin and keeps a back reference until detach clears it.
   */
  public static final class JsHandler extends BaseEventHandler {
    public MapPlugin mapPlugin;

    public JsHandler(MapPlugin mapPlugin) {
      this.mapPlugin = mapPlugin;
    }

    /**
     * After this, handle declines every request because it finds mapPlugin null; destroy
     * unregisters the handler first and then detaches it.
     */
    public final void detach() {
      mapPlugin = null;
    }

    /**
     * Returns false when the request is not claimed (detached, other map id, unknown code) and
     * true otherwise; a claimed request is answered either by its case or by replyError when
     * params is null. Codes 70 and 65 need no params.
     */
    @Override
    public boolean handle(String mapId, int code, JSONObject params, ResultCallback callback) {
      // Reads the field once into a local so a detach during this call does not turn later uses
      // into null dereferences.
      MapPlugin plugin = mapPlugin;
      if (plugin == null || !plugin.mapId.equals(mapId)) {
        return false;
      }
      boolean answered = false;
      switch (code) {
        case 70:
          // The reply is sent later from the screenshot listener, not before this method returns.
          plugin.captureMapScreen(callback);
          answered = true;
          break;
        case 65:
          // Yields {0, 0} when no map exists yet, so the caller still gets a result.
          double[] cameraCenter = plugin.getCameraCenter();
          JSONObject result = new JSONObject();
          result.put("latitude", cameraCenter[0]);
          result.put("longitude", cameraCenter[1]);
          callback.onResult(true, false, result);
          answered = true;
          break;
        case 69:
          if (null != params) {
            JSONArray latLngList = params.getJSONArray("latLngList");
            float width = params.getFloatValue("width");
            // Boxed, so a missing color stays null and addPolyline falls back to black.
            Integer color = params.getInteger("color");
            float zIndex = params.getFloatValue("zIndex");
            boolean isVisible = params.getBooleanValue("isVisible");
            boolean isDottedLine = params.getBooleanValue("isDottedLine");
            boolean isGeodesic = params.getBooleanValue("isGeodesic");
            int dottedLineType = params.getIntValue("dottedLineType");
            int lineCapType = params.getIntValue("lineCapType");
            // The key is read exactly as spelled here, so the sender must use the same spelling.
            int lineJoinType = params.getIntValue("lineJoIntype");
            boolean isUseGradient = params.getBooleanValue("isUseGradient");
            boolean isUseTexture = params.getBooleanValue("isUseTexture");
            plugin.addPolyline(latLngList, width, color, zIndex, isVisible, isDottedLine, isGeodesic, dottedLineType, lineCapType, lineJoinType, isUseGradient, isUseTexture);
            // Success is reported even when addPolyline did nothing because the map is not
            // created.
            callback.onResult(true, false, null);
            answered = true;
          }
          break;
        case 68:
          if (null != params) {
            boolean isZoomControlsEnabled = params.getBooleanValue("isZoomControlsEnabled");
            int zoomPosition = params.getIntValue("zoomPosition");
            boolean isCompassEnabled = params.getBooleanValue("isCompassEnabled");
            boolean isMyLocationButtonEnabled = params.getBooleanValue("isMyLocationButtonEnabled");
            boolean isScaleControlsEnabled = params.getBooleanValue("isScaleControlsEnabled");
            int logoPosition = params.getIntValue("logoPosition");
            boolean isZoomGesturesEnabled = params.getBooleanValue("isZoomGesturesEnabled");
            boolean isScrollGesturesEnabled = params.getBooleanValue("isScrollGesturesEnabled");
            boolean isRotateGesturesEnabled = params.getBooleanValue("isRotateGesturesEnabled");
            boolean isTiltGesturesEnabled = params.getBooleanValue("isTiltGesturesEnabled");
            // Missing keys arrive as false or 0, and updateUiSettings applies all ten values, so a
            // request that omits a control turns it off.
            plugin.updateUiSettings(isZoomControlsEnabled, zoomPosition, isCompassEnabled, isMyLocationButtonEnabled, isScaleControlsEnabled, logoPosition, isZoomGesturesEnabled, isScrollGesturesEnabled, isRotateGesturesEnabled, isTiltGesturesEnabled);
            callback.onResult(true, false, null);
            answered = true;
          }
          break;
        case 67:
          if (null != params) {
            String myLocationIcon = params.getString("myLocationIcon");
            // Boxed getters keep absent keys as null, so updateMyLocationStyle leaves those style
            // properties untouched.
            Float anchorU = params.getFloat("anchorU");
            Float anchorV = params.getFloat("anchorV");
            Integer radiusFillColor = params.getInteger("radiusFillColor");
            Integer strokeColor = params.getInteger("strokeColor");
            Float strokeWidth = params.getFloat("strokeWidth");
            int myLocationType = params.getIntValue("myLocationType");
            Long interval = params.getLong("interval");
            boolean isShowMyLocation = params.getBooleanValue("showMyLocation");
            boolean isShowsAccuracyRing = params.getBooleanValue("showsAccuracyRing");
            plugin.updateMyLocationStyle(myLocationIcon, anchorU, anchorV, radiusFillColor, strokeColor, strokeWidth, myLocationType, interval, isShowMyLocation, isShowsAccuracyRing);
            callback.onResult(true, false, null);
            answered = true;
          }
          break;
        case 66:
          if (null != params) {
            // getDoubleValue yields 0 for a missing key, so a request without coordinates animates
            // to latitude 0, longitude 0.
            double latitude = params.getDoubleValue("latitude");
            double longitude = params.getDoubleValue("longitude");
            plugin.handlePosition(latitude, longitude);
            callback.onResult(true, false, null);
            answered = true;
          }
          break;
        case 64:
          if (null != params) {
            // Nullable values here mark settings that updateMap should leave as they are; the
            // clear flags and moveCenterByMarker default to false when missing.
            Integer mapType = params.getInteger("mapType");
            JSONObject mapTarget = params.getJSONObject("mapTarget");
            JSONObject cameraPosition = params.getJSONObject("cameraPosition");
            Float zoom = params.getFloat("zoom");
            JSONObject swLatLng = params.getJSONObject("swLatLng");
            JSONObject neLatLng = params.getJSONObject("neLatLng");
            String language = params.getString("language");
            Boolean showIndoorMap = params.getBoolean("showIndoorMap");
            boolean clearMap = params.getBooleanValue("clearMap");
            boolean clearMarker = params.getBooleanValue("clearMarker");
            JSONArray rectangleOptionsList = params.getJSONArray("rectangleOptionsList");
            JSONArray markerOptionsList = params.getJSONArray("markerOptionsList");
            boolean moveCenterByMarker = params.getBooleanValue("moveCenterByMarker");
            plugin.updateMap(mapType, mapTarget, cameraPosition, zoom, swLatLng, neLatLng, language, showIndoorMap, clearMap, clearMarker, rectangleOptionsList, markerOptionsList, moveCenterByMarker);
            callback.onResult(true, false, null);
            answered = true;
          }
          break;
        // Unknown codes are not answered here, so another listener can take them.
        default:
          return false;
      }
      // a known request without parameters
      if (!answered) {
        replyError(callback);
      }
      return true;
    }
  }

  /**
   * Registers the handler at once, so requests can arrive before createMapView; those find aMap
   * null and change nothing. destroy must be called to unregister.
   */
  public MapPlugin(AssetResolver resolver) {
    this.assetResolver = resolver;
    bitmapCache = new LruCache<String, BitmapDescriptor>(80);
    mapListener = new MapInteractionListener() {

      @Override
      public void onLocationResolved(JSONObject obj) {
        // assetResolver is cleared by destroy, so each forward checks it first.
        if (null != assetResolver) {
          assetResolver.onCameraChange(obj);
        }
      }

      @Override
      public boolean onMarkerTapped(JSONObject obj) {
        if (null != assetResolver) {
          // The resolver's return value is passed back to the map as the marker-click result.
          return assetResolver.onEvent(obj);
        }
        return false;
      }

      @Override
      public void onDelayedLocation(LatLng latLng) {
        // geocodeSearch exists only for mode 0 and only if its creation succeeded, so in other
        // cases delayed locations are dropped.
        if (null != geocodeSearch) {
          LatLonPoint point = new LatLonPoint(latLng.latitude, latLng.longitude);
          // Looks up the address asynchronously with a radius of 200 and AMap coordinates; the
          // result goes to mapListener, set as the search listener in createMapView.
          geocodeSearch.getFromLocationAsyn(new RegeocodeQuery(point, 200f, GeocodeSearch.AMAP));
        }
      }

      @Override
      public void onCameraMoved(LatLng latLng) {
        if (null != flowMarker) {
          // Keeps the flow marker on the new camera target as the camera moves.
          flowMarker.setPosition(latLng);
        }
      }
    };
    jsHandler = new JsHandler(this);
    WebEngineManager.getInstance().addResponseListener(jsHandler);
  }

  /**
   * Adds one polyline; null entries in latLngList are skipped, and a null or empty list still adds
   * a line with no points. The cap and join integers go through toLineCapType and toLineJoinType.
   */
  public void addPolyline(JSONArray latLngList, float width, Integer color, float zIndex, boolean isVisible,
                          boolean isDottedLine, boolean isGeodesic, int dottedLineType, int lineCapType, int lineJoinType,
                          boolean isUseGradient, boolean isUseTexture) {

    if (null != this.aMap) {
      PolylineOptions polylineOptions = new PolylineOptions();

      List<LatLng> latLngs = new ArrayList<>();
      if (null != latLngList) {

        for (int i = 0; i < latLngList.size(); i++) {
          JSONObject obj = latLngList.getJSONObject(i);
          LatLng latLng = parseLatLng(obj);
          if (null != latLng) {
            latLngs.add(latLng);
          }
        }
      }

      polylineOptions.addAll(latLngs);
      polylineOptions.width(width);
      polylineOptions.color(color != null ? color : Color.BLACK);
      polylineOptions.zIndex(zIndex);
      polylineOptions.visible(isVisible);
      polylineOptions.setDottedLine(isDottedLine);
      polylineOptions.geodesic(isGeodesic);
      polylineOptions.setDottedLineType(dottedLineType);
      polylineOptions.lineCapType(toLineCapType(lineCapType));
      polylineOptions.lineJoinType(toLineJoinType(lineJoinType));
      polylineOptions.useGradient(isUseGradient);
      polylineOptions.setUseTexture(isUseTexture);

      this.aMap.addPolyline(polylineOptions);
    }
  }

  /**
   * Rotates the point (rotatedX, rotatedY) about the origin by rotate degrees counterclockwise, X
   * being longitude and Y latitude, and appends it. With rotate 90, sin 1 and cos 0, so dx +0.0001
   * and dy -0.00005 give latitude originY+0.0001 and longitude originX+0.00005; with rotate 0 the
   * point is unchanged.
   */
  public final void addRotatedPoint(List<LatLng> latLngs, double rotate, double orginX,
                                    double orginY, double rotatedX, double rotatedY) {
    double sin = Math.sin(Math.toRadians(rotate));
    double cos = Math.cos(Math.toRadians(rotate));
    // Only the longitude is rounded to seven decimals: 116.123456789 times 10^7 rounds to
    // 1161234568, giving 116.1234568.
    latLngs.add(new LatLng(orginY + (rotatedX - orginX) * sin
      + (rotatedY - orginY) * cos,
      Math.round(((orginX + (rotatedX - orginX) * cos - (rotatedY - orginY) * sin)) * 10000000) / 10000000d));
  }


  /**
   * Must run before the other map methods can act, since it is the only place aMap and
   * textureMapView are set. A null cameraPosition yields a null camera in the options.
   */
  public View createMapView(Context context, int mode, int logoPosition, int mapType, JSONObject cameraPosition, boolean showIndoorMap, boolean scaleControlsEnabled, boolean zoomControlsEnabled, boolean compassEnabled, boolean scrollGesturesEnabled, boolean zoomGesturesEnabled, boolean tiltGesturesEnabled, boolean rotateGesturesEnabled) {
    CameraPosition camera = parseCameraPosition(cameraPosition);
    AMapOptions mOptions = (new AMapOptions()).logoPosition(logoPosition).zOrderOnTop(false).mapType(mapType).camera(camera)
      .scaleControlsEnabled(scaleControlsEnabled).zoomControlsEnabled(zoomControlsEnabled).compassEnabled(compassEnabled)
      .scrollGesturesEnabled(scrollGesturesEnabled).zoomGesturesEnabled(zoomGesturesEnabled).tiltGesturesEnabled(tiltGesturesEnabled)
      .rotateGesturesEnabled(rotateGesturesEnabled);

    textureMapView = new TextureMapView(context, mOptions);
    // No saved instance state exists for this view, so null is passed.
    textureMapView.onCreate(null);

    // 初始化高德地图
    aMap = textureMapView.getMap();

    // Only turns indoor maps on; false leaves the map's own setting.
    if (showIndoorMap) {
      aMap.showIndoorMap(true);
    }

    // The mode is also stored on the listener before any listener is attached.
    mapListener.setMode(mode);

    // reverse geocoding is only set up in mode 0
    if (mode == 0) {
      try {
        geocodeSearch = new GeocodeSearch(AppContextUtil.getApplication());
        // A failed creation is only logged; geocodeSearch stays null and onDelayedLocation then
        // does nothing.
        geocodeSearch.setOnGeocodeSearchListener(mapListener);
      } catch (AMapException e) {
        AppContextUtil.log(MapPlugin.class.getName(), e);
      }
    }
    // Both camera and marker events go to the same listener object.
    aMap.setOnCameraChangeListener(mapListener);
    aMap.setOnMarkerClickListener(mapListener);
    return textureMapView;
  }

  /**
   * Returns null when the cache was released, the icon is empty, no resolver is set, the resolver
   * yields an empty path, or loading throws. The cache is checked only after the path resolves,
   * and hits are keyed by the icon string.
   */
  public final BitmapDescriptor loadBitmapDescriptor(String icon) {
    if (null != bitmapCache && !TextUtils.isEmpty(icon) && null != assetResolver) {
      String iconPath = assetResolver.resolveAssetKey(icon);
      if (TextUtils.isEmpty(iconPath)) {
        return null;
      }
      BitmapDescriptor bitmap = (BitmapDescriptor) bitmapCache.get(icon);
      if (null == bitmap) {
        FileInputStream inputStream = null;
        try {
          // openFd works only for assets stored uncompressed; otherwise it throws and null is
          // returned.
          AssetFileDescriptor fd = AppContextUtil.getApplication().getAssets().openFd(iconPath);
          inputStream = fd.createInputStream();

          // decodeStream gives null for data it cannot decode; the resulting exception on getWidth
          // is caught below.
          Bitmap orginBitmap = BitmapFactory.decodeStream(inputStream);
          Matrix matrix = new Matrix();
          // Scales by 1.5 on both axes, so a 40x40 asset becomes a 60x60 icon.
          matrix.postScale(1.5f, 1.5f);
          Bitmap newBitmap = Bitmap.createBitmap(
            orginBitmap, 0, 0, orginBitmap.getWidth(), orginBitmap.getHeight(), matrix, true);
          if (!orginBitmap.isRecycled()) {
            // The unscaled source is no longer needed once the scaled copy exists.
            orginBitmap.recycle();
          }

          bitmap = BitmapDescriptorFactory.fromBitmap(newBitmap);
          bitmapCache.put(icon, bitmap);
        } catch (Exception e) {
          AppContextUtil.log(MapPlugin.class.getName(), e);
          return null;
        } finally {
          // Runs on both success and failure so the asset stream is closed either way.
          if (null != inputStream) {
            try {
              inputStream.close();
            } catch (IOException e) {
              AppContextUtil.log(MapPlugin.class.getName(), e);
            }
          }
        }
      }
      return bitmap;
    }
    return null;
  }

  public double[] getCameraCenter() {
    if (null != aMap) {
      CameraPosition cameraPosition = aMap.getCameraPosition();
      LatLng target = cameraPosition.target;

      return new double[]{target.latitude, target.longitude};
    }
    // With no map yet the caller receives {0, 0} rather than null.
    return new double[2];
  }

  /**
   * Maps 1 to square, 2 to arrow and 3 to round caps; any other value, 0 included, gives butt
   * caps.
   */
  public final PolylineOptions.LineCapType toLineCapType(int lineCapType) {
    switch (lineCapType) {
      case 1:
        return PolylineOptions.LineCapType.LineCapSquare;
      case 2:
        return PolylineOptions.LineCapType.LineCapArrow;
      case 3:
        return PolylineOptions.LineCapType.LineCapRound;
    }
    return PolylineOptions.LineCapType.LineCapButt;
  }

  /**
   * Maps 1 to miter and 2 to round joins; any other value gives bevel joins.
   */
  public final PolylineOptions.LineJoinType toLineJoinType(int lineJoinType) {
    switch (lineJoinType) {
      case 1:
        return PolylineOptions.LineJoinType.LineJoinMiter;
      case 2:
        return PolylineOptions.LineJoinType.LineJoinRound;
    }
    return PolylineOptions.LineJoinType.LineJoinBevel;
  }

  /**
   * Fills every marker property from the arguments, then attaches icons. A non-null icon that
   * fails to load is passed as null; with icons, each entry is loaded in order and failed loads
   * are added to the list as null.
   */
  public final MarkerOptions createMarkerOptions(String icon, JSONArray icons, float alpha, float anchorU, float anchorV,
                                                 boolean isDraggable, boolean isInfoWindowEnable, int period, LatLng position,
                                                 float rotateAngle, boolean isFlat, boolean isGps, int infoWindowOffsetX, int infoWindowOffsetY,
                                                 String snippet, String title, boolean isVisible, boolean isAutoOverturnInfoWindow,
                                                 float zIndex, int displayLevel, boolean isBelowMaskLayer) {

    MarkerOptions markerOptions = new MarkerOptions()
      .alpha(alpha)
      .anchor(anchorU, anchorV)
      .draggable(isDraggable)
      .infoWindowEnable(isInfoWindowEnable)
      .period(period)
      .position(position)
      .rotateAngle(rotateAngle)
      .setFlat(isFlat)
      .setGps(isGps)
      .setInfoWindowOffset(infoWindowOffsetX, infoWindowOffsetY)
      .snippet(snippet)
      .title(title)
      .visible(isVisible)
      .autoOverturnInfoWindow(isAutoOverturnInfoWindow)
      .zIndex(zIndex)
      .displayLevel(displayLevel)
      .belowMaskLayer(isBelowMaskLayer);

    if (null != icon) {
      markerOptions.icon(loadBitmapDescriptor(icon));
    }

    if (null != icons && icons.size() > 0) {
      List<BitmapDescriptor> bitmaps = new ArrayList<>();
      for (int i = 0; i < icons.size(); i++) {
        String imageUrl = icons.getString(i);
        bitmaps.add(loadBitmapDescriptor(imageUrl));
      }
      markerOptions.icons(bitmaps);
    }
    return markerOptions;
  }

  /**
   * Builds a rectangle centred on latitude/longitude and rotated by rotate degrees, as four
   * corners from addRotatedPoint.
   */
  public final PolygonOptions createPolygonOptions(double latitude, double longitude, double width, double height,
                                                   double rotate, int fillColor, int strokeColor, float strokeWidth) {
    List<LatLng> latLngs = new ArrayList<>();
    // Half of width divided by one million: width 200 gives an offset of 0.0001 degrees on each
    // side of the centre.
    double offsetX = width / 2000000d;
    double offsetY = height / 2000000d;
    // corners south-west, south-east, north-east, north-west, rotated around the center
    addRotatedPoint(latLngs, rotate, longitude, latitude,
      longitude - offsetX,
      latitude - offsetY);
    addRotatedPoint(latLngs, rotate, longitude, latitude,
      longitude + offsetX,
      latitude - offsetY);
    addRotatedPoint(latLngs, rotate, longitude, latitude,
      longitude + offsetX,
      latitude + offsetY);
    addRotatedPoint(latLngs, rotate, longitude, latitude,
      longitude - offsetX,
      latitude + offsetY);

    PolygonOptions polygonOptions = new PolygonOptions()
      .addAll(latLngs);
    // A value of 0 (also what a missing JSON key yields) keeps the library's default fill, stroke
    // color or stroke width.
    if (fillColor != 0) {
      polygonOptions.fillColor(fillColor);
    }

    if (strokeColor != 0) {
      polygonOptions.strokeColor(strokeColor);
    }

    if (strokeWidth != 0.0f) {
      polygonOptions.strokeWidth(strokeWidth);
    }
    return polygonOptions;
  }

  /**
   * Applies only the settings that are present, in a fixed order: type, target, camera or zoom,
   * bounds, language, indoor map, clearing, then new rectangles and markers. Clearing comes before
   * adding, so shapes sent in the same request survive the clear.
   */
  public void updateMap(Integer mapType, JSONObject mapTarget, JSONObject cameraPosition, Float zoom, JSONObject swLatLng,
                        JSONObject neLatLng, String language, Boolean showIndoorMap, boolean clearMap, boolean clearMarker,
                        JSONArray rectangleOptionsList, JSONArray markerOptionsList, boolean moveCenterByMarker) {


    if (null == aMap) {
      return;
    }

    if (mapType != null) {
      aMap.setMapType(mapType);
    }

    if (mapTarget != null) {
      LatLng latLng = parseLatLng(mapTarget);
      // Animates the centre only; the zoom and tilt in effect are kept.
      aMap.animateCamera(CameraUpdateFactory.changeLatLng(latLng));
    }

    if (cameraPosition != null) {
      // A full camera position wins; zoom is used only when no cameraPosition is sent.
      CameraPosition position = parseCameraPosition(cameraPosition);
      aMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));
    } else if (zoom != null) {
      aMap.moveCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    // Bounds are applied only when both corners are present.
    if (swLatLng != null && neLatLng != null) {
      LatLng southwest = parseLatLng(swLatLng);
      LatLng northeast = parseLatLng(neLatLng);
      aMap.setMapStatusLimits(new LatLngBounds(southwest, northeast));
    }

    if (language != null) {
      aMap.setMapLanguage(language);
    }

    if (showIndoorMap != null) {
      aMap.showIndoorMap(showIndoorMap);
    }

    if (clearMap) {
      aMap.clear();
    }

    if (clearMarker) {
      // Removes each marker that getMapScreenMarkers returns, leaving other overlays in place.
      List<Marker> markerList = aMap.getMapScreenMarkers();
      for (Marker marker : markerList) {
        marker.remove();
      }
    }

    if (rectangleOptionsList != null && rectangleOptionsList.size() > 0) {
      for (int i = 0; i < rectangleOptionsList.size(); i++) {
        JSONObject obj = rectangleOptionsList.getJSONObject(i);
        // Missing fields read as 0; rotate is read as a float and widened to double.
        PolygonOptions polygonOptions = createPolygonOptions(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude"),
          obj.getDoubleValue("width"), obj.getDoubleValue("height"), obj.getFloatValue("rotate"), obj.getIntValue("fillColor"),
          obj.getIntValue("strokeColor"), obj.getFloatValue("strokeWidth"));
        aMap.addPolygon(polygonOptions);
      }
    }

    if (markerOptionsList != null && markerOptionsList.size() > 0) {
      List<MarkerOptions> options = new ArrayList<>();
      for (int i = 0; i < markerOptionsList.size(); i++) {
        JSONObject object = markerOptionsList.getJSONObject(i);
        if (object != null) {
          JSONObject pos = object.getJSONObject("position");
          // A missing position gives null here, passed on to the marker options.
          LatLng position = parseLatLng(pos);
          MarkerOptions markerOptions = createMarkerOptions(object.getString("icon"), object.getJSONArray("icons"),
            object.getFloatValue("alpha"), object.getFloatValue("anchorU"), object.getFloatValue("anchorV"),
            object.getBooleanValue("draggable"), object.getBooleanValue("infoWindowEnable"), object.getIntValue("period"),
            position, object.getFloatValue("rotateAngle"), object.getBooleanValue("isFlat"), object.getBooleanValue("isGps"),
            object.getIntValue("infoWindowOffsetX"), object.getIntValue("infoWindowOffsetY"), object.getString("snippet"),
            object.getString("title"), object.getBooleanValue("visible"), object.getBooleanValue("autoOverturnInfoWindow"),
            object.getFloatValue("zIndex"), object.getIntValue("displayLevel"), object.getBooleanValue("belowMaskLayer"));
          // A flow marker is added on its own so that its reference can be kept for
          // onCameraMoved. A later flow marker replaces the stored reference.
          if (object.getBooleanValue("isFlowMarker")) {
            // Added at once, before the batched markers below are added.
            flowMarker = aMap.addMarker(markerOptions);
          } else {
            options.add(markerOptions);
          }
        }
      }

      if (options.size() > 0) {
        // The batch is added in one call, with moveCenterByMarker passed through.
        aMap.addMarkers(options, moveCenterByMarker);
      }
    }
  }

  /**
   * Replies exactly once: an error string when no map exists, otherwise from the screenshot
   * listener with JPEG bytes or an error string.
   */
  public final void captureMapScreen(final ResultCallback callback) {
    if (null == aMap) {
      callback.onResult(false, false, AppContextUtil.getApplication().getString(StringResources.map_cannot_work));
      return;
    }
    aMap.getMapScreenShot(new AMap.OnMapScreenShotListener() {

      // Only the two-argument variant replies; this one is left empty.
      @Override
      public void onMapScreenShot(Bitmap bitmap) {

      }

      @Override
      public void onMapScreenShot(Bitmap bitmap, int status) {
        if (null == bitmap) {
          callback.onResult(false, false, AppContextUtil.getApplication().getString(StringResources.map_render_failed));
          return;
        }
        // A non-zero status is taken as success; the image is compressed at quality 100.
        if (status != 0) {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
          callback.onResult(true, false, out.toByteArray());
        } else {
          callback.onResult(false, false, AppContextUtil.getApplication().getString(StringResources.map_process_exception));
        }
      }
    });
  }


  /**
   * Builds a fresh style from the arguments and applies it, so settings from an earlier call are
   * not carried over. The icon is passed as null if it fails to load.
   */
  public void updateMyLocationStyle(String myLocationIcon, Float anchorU, Float anchorV, Integer radiusFillColor, Integer strokeColor, Float strokeWidth, int myLocationType, Long interval, boolean showMyLocation, boolean showsAccuracyRing) {

    if (null == aMap) {
      return;
    }

    MyLocationStyle myLocationStyle = new MyLocationStyle();
    myLocationStyle.myLocationType(myLocationType);
    if (myLocationIcon != null) {
      BitmapDescriptor icon = loadBitmapDescriptor(myLocationIcon);
      myLocationStyle.myLocationIcon(icon);
    }
    // The anchor is set only when both coordinates are present.
    if (anchorU != null && anchorV != null) {
      myLocationStyle.anchor(anchorU, anchorV);
    }
    if (showsAccuracyRing) {
      if (radiusFillColor != null) {
        myLocationStyle.radiusFillColor(radiusFillColor);
      }
      if (strokeColor != null) {
        myLocationStyle.strokeColor(strokeColor);
      }
      if (strokeWidth != null) {
        myLocationStyle.strokeWidth(strokeWidth);
      }
    } else {
      // With the accuracy ring off, both colors are set to transparent, which hides the ring, and
      // any colors or width that were sent are ignored.
      myLocationStyle.radiusFillColor(Color.TRANSPARENT);
      myLocationStyle.strokeColor(Color.TRANSPARENT);
    }

    if (interval != null) {
      myLocationStyle.interval(interval);
    }
    // The flag goes both into the style and to setMyLocationEnabled, and the style is applied
    // after enabling.
    myLocationStyle.showMyLocation(showMyLocation);
    aMap.setMyLocationEnabled(showMyLocation);
    aMap.setMyLocationStyle(myLocationStyle);
  }

  /**
   * Sets all ten controls on each call, with no per-field skipping.
   */
  public void updateUiSettings(boolean isZoomControlsEnabled, int zoomPosition,
                               boolean isCompassEnabled, boolean isMyLocationButtonEnabled, boolean isScaleControlsEnabled,
                               int logoPosition, boolean isZoomGesturesEnabled, boolean isScrollGesturesEnabled,
                               boolean isRotateGesturesEnabled, boolean isTiltGesturesEnabled) {
    if (null == aMap) {
      return;
    }
    UiSettings uiSettings = aMap.getUiSettings();
    uiSettings.setZoomControlsEnabled(isZoomControlsEnabled);
    uiSettings.setZoomPosition(zoomPosition);
    uiSettings.setCompassEnabled(isCompassEnabled);
    uiSettings.setMyLocationButtonEnabled(isMyLocationButtonEnabled);
    uiSettings.setScaleControlsEnabled(isScaleControlsEnabled);
    uiSettings.setLogoPosition(logoPosition);
    uiSettings.setZoomGesturesEnabled(isZoomGesturesEnabled);
    uiSettings.setScrollGesturesEnabled(isScrollGesturesEnabled);
    uiSettings.setRotateGesturesEnabled(isRotateGesturesEnabled);
    uiSettings.setTiltGesturesEnabled(isTiltGesturesEnabled);
  }

  /**
   * Returns null for null input; missing zoom, tilt or bearing read as 0, and a missing target
   * leaves the target null.
   */
  public final CameraPosition parseCameraPosition(JSONObject cameraPosition) {
    CameraPosition camera = null;
    if (null != cameraPosition) {
      LatLng target = parseLatLng(cameraPosition.getJSONObject("target"));
      camera = new CameraPosition(target, cameraPosition.getFloatValue("zoom"), cameraPosition.getFloatValue("tilt"), cameraPosition.getFloatValue("bearing"));
    }
    return camera;
  }

  /**
   * Null input gives null; missing keys read as 0. The false flag passed to LatLng turns off its
   * coordinate check, so values are used as given.
   */
  public final LatLng parseLatLng(JSONObject obj) {
    LatLng latLng = null;
    if (null != obj) {
      latLng = new LatLng(obj.getDoubleValue("latitude"), obj.getDoubleValue("longitude"), false);
    }
    return latLng;
  }

  /**
   * Animates to the new centre and keeps the zoom.
   */
  public final void handlePosition(double latitude, double longitude) {
    if (null != aMap) {
      aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(latitude, longitude)));
    }
  }

  /**
   * Unregisters the handler before detaching it so no new request reaches this plugin, then
   * releases listener, map, view and cache. Later calls find the fields null and skip each step,
   * and every map method then returns early.
   */
  public void destroy() {

    if (null != jsHandler) {
      WebEngineManager.getInstance().removeResponseListener(jsHandler);
      jsHandler.detach();
      jsHandler = null;
    }
    assetResolver = null;
    flowMarker = null;
    if (null != mapListener) {
      // Cancels work the listener still has queued, such as delayed location events, before it is
      // dropped.
      mapListener.cancelPending();
      mapListener = null;
    }
    geocodeSearch = null;
    aMap = null;
    if (null != textureMapView) {
      // The view is destroyed after aMap is cleared, so no method here reaches the map during
      // teardown.
      textureMapView.onDestroy();
      textureMapView = null;
    }
    if (null != bitmapCache) {
      // Evicting drops all cached descriptors before the cache itself is released.
      bitmapCache.evictAll();
      bitmapCache = null;
    }
  }
}
