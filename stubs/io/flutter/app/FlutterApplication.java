// Stand-in for the Flutter embedding (an engine; no registry serves it): the base Application of a
// Flutter host. The loader here needs no start-up (assets are read from the APK by key), so it adds nothing.
package io.flutter.app;

import android.app.Application;

/**
 * Flutter's FlutterApplication overrides onCreate to start the FlutterLoader's initialization, but
 * this stub overrides nothing.
 */
public class FlutterApplication extends Application {
}
