/*
 * Forwards isInternal to MainActivity.isTrustedUrl and returns its answer unchanged.
 */
package vn.prirorex.lms;

public final class UrlPolicy {
    private UrlPolicy() {}

    public static boolean isInternal(String value) {
        return MainActivity.isTrustedUrl(value);
    }
}
