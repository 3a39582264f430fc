// Stand-in for the Flutter embedding (an engine; no registry serves it): one method call from the Dart
// side, its method name and its (codec-carried) arguments.
package io.flutter.plugin.common;

/**
 * Flutter's MethodCall also offers argument(key), hasArgument(key) and a typed arguments(), but
 * this stub has only the two fields.
 */
public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }
}
