package BelriVel;

/** The Microsoft Graph base URL of each Office 365 / Azure environment. */
public class EnvironmentEndpoints {

    public static String getBaseUrl(String environment) {
        throw new UnsupportedOperationException("EnvironmentEndpoints.getBaseUrl: group H (spec section 1.10).");
    }
}
