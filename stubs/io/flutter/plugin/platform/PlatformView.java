// Stand-in for the Flutter embedding (an engine; no registry serves it): an Android view embedded in
// the Flutter screen.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}
