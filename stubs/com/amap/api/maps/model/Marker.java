// Stand-in for AMap's maps SDK (Android-only, its renderer is a native library): a marker placed on a map;
// moving or removing it redraws the map.
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> owner;
    private final Runnable redraw;

    public Marker(MarkerOptions options, List<Marker> owner, Runnable redraw) {
        this.options = options;
        this.owner = owner;
        this.redraw = redraw;
    }

    public MarkerOptions getOptions() {
        return options;
    }

    public void setPosition(LatLng position) {
        options.position(position);
        redraw.run();
    }

    public void remove() {
        if (owner.remove(this)) {
            redraw.run();
        }
    }
}
