/*
 * Receives a pushed result object, with no success flag or keep.
 */
package callback;

public interface ResultListener {
    void setResult(Object result);
}
