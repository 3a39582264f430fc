/*
 * Two page callbacks; BaseWebActivity answers onLoadError with the result of handleLoadError.
 */
package callback;

/** Page events of a web panel. */
public interface WebEventListener {
    void onLoadStarted();

    boolean onLoadError(String url, int errorCode, CharSequence description);
}
