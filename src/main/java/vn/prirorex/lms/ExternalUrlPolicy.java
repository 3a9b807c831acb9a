package vn.prirorex.lms;

import java.net.URI;

public final class ExternalUrlPolicy {
    private ExternalUrlPolicy() {}

    /**
     * True only for an absolute https URL with a host and no user info; anything malformed is
     * refused.
     */
    public static boolean allows(String value) {
        if (value == null) return false;
        try {
            URI url = new URI(value);
            return url.isAbsolute() && "https".equalsIgnoreCase(url.getScheme()) && url.getHost() != null
                    && url.getRawUserInfo() == null;
        } catch (Exception ignored) { return false; }
    }
}
