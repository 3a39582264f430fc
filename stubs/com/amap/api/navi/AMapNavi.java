// Stand-in for AMap's navi SDK (Android-only, a native navigation engine). It navigates the route the route
// screen set (a straight line from start to end): startNavi(1) follows the device's GPS fixes from Android's
// LocationManager, startNavi(2) emulates travel at the emulator speed (km/h) with one step a second on the
// main looper. Each position goes to INaviInfoCallback.onLocationChange; within 20 m of the end the engine
// stops and reports onArriveDestination(true). Speech (playTTS) has no audio device here: onPlayStart is
// posted at once and onPlayEnd after 250 ms per character. getInstance throws until NaviSetting's privacy
// terms are agreed.
package com.amap.api.navi;

import android.content.Context;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMapException;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviLatLng;

import java.util.ArrayList;
import java.util.List;

public class AMapNavi {
    static final double ARRIVAL_M = 20;
    static AMapNavi instance;
    private final Context context;
    private final NaviSetting setting = new NaviSetting();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<TTSPlayListener> ttsListeners = new ArrayList<>();
    private final Runnable step = this::step;
    private final Runnable speechEnd = this::speechEnd;
    private LocationListener gpsListener;
    private String speaking;
    private int speed = 60;
    LatLng start, end, position;
    boolean navigating;

    private AMapNavi(Context context) {
        this.context = context;
    }

    public static synchronized AMapNavi getInstance(Context context) throws AMapException {
        if (!(NaviSetting.privacyContains && NaviSetting.privacyShown && NaviSetting.privacyAgreed)) {
            throw new AMapException("privacy terms not agreed");
        }
        if (instance == null) {
            instance = new AMapNavi(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) {
            instance.stopNavi();
            instance.handler.removeCallbacksAndMessages(null);
            instance = null;
        }
    }

    public NaviSetting getNaviSetting() {
        return setting;
    }

    public void setEmulatorNaviSpeed(int kmPerHour) {
        speed = kmPerHour;
    }

    /** 1 = GPS, 2 = emulator. False when there is no route or no GPS permission. */
    public boolean startNavi(int type) {
        if (start == null || end == null) {
            return false;
        }
        stopNavi();
        position = start;
        if (type == 2) {
            handler.postDelayed(step, 1000);
        } else {
            gpsListener = fix -> moved(CoordinateConverter.gpsToGcj(fix.getLatitude(), fix.getLongitude()));
            try {
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                        .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                gpsListener = null;
                return false;
            }
        }
        navigating = true;
        INaviInfoCallback callback = AmapNaviPage.getInstance().callback;
        if (callback != null) {
            callback.onStartNavi(type);
        }
        return true;
    }

    public void stopNavi() {
        navigating = false;
        handler.removeCallbacks(step);
        if (gpsListener != null) {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
            gpsListener = null;
        }
    }

    private void step() {
        double left = AMapUtils.calculateLineDistance(position, end), metres = speed / 3.6;
        double f = left <= metres ? 1 : metres / left;
        moved(new LatLng(position.latitude + (end.latitude - position.latitude) * f, position.longitude + (end.longitude - position.longitude) * f));
        if (navigating) {
            handler.postDelayed(step, 1000);
        }
    }

    private void moved(LatLng p) {
        position = p;
        AmapNaviPage page = AmapNaviPage.getInstance();
        if (page.page != null) {
            page.page.showVehicle(p);
        }
        if (page.callback != null) {
            page.callback.onLocationChange(new AMapNaviLocation(new NaviLatLng(p.latitude, p.longitude)));
        }
        if (navigating && AMapUtils.calculateLineDistance(p, end) <= ARRIVAL_M) {
            stopNavi();
            if (page.callback != null) {
                page.callback.onArriveDestination(true);
            }
        }
    }

    /** Speaks text; a speech still playing is cut short when forced, else the new one is refused. */
    public boolean playTTS(String text, boolean force) {
        if (text == null || text.isEmpty() || (speaking != null && !force)) {
            return false;
        }
        if (speaking != null) {
            handler.removeCallbacks(speechEnd);
            speechEnd();
        }
        speaking = text;
        handler.post(() -> {
            for (TTSPlayListener l : new ArrayList<>(ttsListeners)) {
                l.onPlayStart(text);
            }
        });
        handler.postDelayed(speechEnd, 250L * text.length());
        return true;
    }

    private void speechEnd() {
        String text = speaking;
        speaking = null;
        for (TTSPlayListener l : new ArrayList<>(ttsListeners)) {
            l.onPlayEnd(text);
        }
    }

    public void addTTSPlayListener(TTSPlayListener listener) {
        if (!ttsListeners.contains(listener)) {
            ttsListeners.add(listener);
        }
    }

    public void removeTTSPlayListener(TTSPlayListener listener) {
        ttsListeners.remove(listener);
    }
}
