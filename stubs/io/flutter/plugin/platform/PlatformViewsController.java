// Stand-in for the Flutter embedding (an engine; no registry serves it): the engine's platform views
// controller: its registry, and the activity's Flutter view the views are shown in while one is attached.
package io.flutter.plugin.platform;

import android.content.Context;
import android.view.ViewGroup;

import java.util.ArrayList;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    /** Views made before an activity attaches get the engine's context. */
    public PlatformViewsController(Context context) {
        registry.context = context;
    }

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** Shows later views in flutterView (an activity's); the views of an earlier activity are disposed. */
    public void attach(ViewGroup flutterView) {
        detach();
        registry.context = flutterView.getContext();
        registry.container = flutterView;
    }

    /** Disposes every view (they belong to the activity's screen) and forgets the screen. */
    public void detach() {
        for (Integer id : new ArrayList<>(registry.views.keySet())) {
            registry.disposeView(id);
        }
        registry.container = null;
    }
}
