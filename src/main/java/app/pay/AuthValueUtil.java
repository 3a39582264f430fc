/*
 * Strips the wrapping characters from values taken out of an Alipay auth result and leaves
 * everything inside untouched.
 */
package app.pay;

/** Values in an Alipay auth result come wrapped in braces or quotes, e.g. auth_code="abc" or {abc}. */
public final class AuthValueUtil {

    /** The value without the braces and quotes around it: "{abc}" and "\"abc\"" both give "abc". */
    public static String clean(String value) {
        // Removes a leading run of opening braces or quotes and a trailing run of closing braces
        // or quotes, in any mix: {abc" also gives abc, while a quote inside stays. value must not
        // be null.
        return value.replaceAll("^[{\"]+|[}\"]+$", "");
    }
}
