package BelriVel;

/**
 * Creates the statement that runs a command on an engine connection.
 */
public interface StatementFactory {
    /**
     * Built from a command type and its SQL text, or from a query already parsed.
     */
    BaseStatement createStatement(EngineConnection con, int cmdType, String sql) throws Exception;

    BaseStatement createStatement(EngineConnection con, NativeQuery query) throws Exception;
}
