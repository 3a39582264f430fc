// Stand-in for the Flutter embedding (an engine; no registry serves it): the loader, which names Flutter
// assets by their path under the APK's assets folder.
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    /** Path of a Flutter asset inside the APK's assets ("flutter_assets/" + name). */
    public String getLookupKeyForAsset(String asset) {
        return "flutter_assets/" + asset;
    }
}
