package BelriVel;

/**
 * A connection to a target database that prepares statements and runs them with parameter values.
 */
public interface DbConnection {
    PreparedCommand prepare(ExecuteRequest request) throws Exception;

    void register(PreparedCommand command);

    Plan execute(PreparedCommand command, ParamList params, int flags) throws Exception;
}
