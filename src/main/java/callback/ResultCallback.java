/*
 * Single callback type for results that arrive once or as a series.
 */
package callback;

/** Receives a request's result; keep true means more results follow on the same callback. */
public interface ResultCallback {
    void onResult(boolean success, boolean keep, Object result);
}
