/*
 * Completion callback that carries a success flag and an untyped result object.
 */
package callback;

public interface BoolCallback {
    void onComplete(boolean success, Object result);
}
