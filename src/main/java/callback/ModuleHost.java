/*
 * Callbacks the loader makes on its host: push and foreground setup, approving requests by code,
 * closing, and the loading overlay.
 */
package callback;

/** The host app as the loader sees it. */
public interface ModuleHost {
    void onPushInit(String callBack);

    void onResult(int code, String module, String method, BoolCallback callback);

    void onClose();

    void onForeground(String callBack);

    void showLoadingOnUi(String desc);

    void hideLoading();
}
