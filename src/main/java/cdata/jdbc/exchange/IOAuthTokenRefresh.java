package cdata.jdbc.exchange;

import java.util.Map;

/**
 * Refreshes the current OAuth token.
 */
public interface IOAuthTokenRefresh {
    /**
     * Takes a settings map and returns a map; may throw any Exception.
     */
    Map<String, String> refreshToken(Map<String, String> env) throws Exception;
}
