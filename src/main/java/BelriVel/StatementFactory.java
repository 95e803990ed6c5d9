package BelriVel;

/**
 * Creates the statement that runs a command on an engine connection.
 */
public interface StatementFactory {
    BaseStatement createStatement(ConnectionProperties2 con, int cmdType, String sql) throws Exception;

    BaseStatement createStatement(ConnectionProperties2 con, NativeQuery query) throws Exception;
}
