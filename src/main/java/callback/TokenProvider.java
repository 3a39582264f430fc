/*
 * Supplies a token string from a resume flag and untyped data.
 */
package callback;

public interface TokenProvider {
    String getToken(boolean resume, Object data);
}
