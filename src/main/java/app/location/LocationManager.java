package app.location;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationListener;

import java.util.HashMap;

public final class LocationManager {
    public final HashMap callbacks = new HashMap<>();
    public AMapLocationClient client;
    public AMapLocationListener listener;
    public static LocationManager instance;

    /**
     * Created on first call and kept; release() empties it but leaves this instance in place.
     */
    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    public void release() {
        callbacks.clear();
        // Updates stop before the listener is unregistered, and the listener is cleared even when
        // no client exists. The client is then destroyed.
        if (client != null) {
            client.stopLocation();
        }
        if (listener != null) {
            if (client != null) {
                client.unRegisterLocationListener(listener);
            }
            listener = null;
        }
        if (client != null) {
            client.onDestroy();
        }
        client = null;
    }
}
