package BelriVel;

import java.sql.SQLException;

/**
 * Helpers of the engine's JDBC objects.
 */
public class ConnectionUtils {

    public static SQLException createException(String message) {
        return new SQLException(message);
    }
}
