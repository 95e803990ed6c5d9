package BelriVel;

/** The settings of the WS-Trust sign-in: where the sign-in service is, and how often a request is tried. */
public class WsTrustConfig {

    /** The sign-in service: the LoginUrl property, ending in "/"; Microsoft's by default. */
    public static String getLoginUrl(ConnectionProperties config) {
        String url = StringUtil.orDefault(config.getProperty("LoginUrl"), "https://login.microsoftonline.com/");
        // A value without a trailing "/" gets one, so callers can append a path directly.
        return url.endsWith("/") ? url : url + "/";
    }

    /** Milliseconds between tries, unless the server asks for another wait. */
    public static int getRetryDelay(ConnectionProperties config) {
        // Fixed; the configuration is not read.
        return 1000;
    }

    /** Tries after the first. */
    public static int getMaxRetries(ConnectionProperties config) {
        // With two retries, a request is sent at most three times.
        return 2;
    }
}
