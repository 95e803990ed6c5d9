package BelriVel;

/**
 * The engine that runs statements on the rows of the connection's tables.
 */
public class Engine {
    private final ConnectionProperties2 connection;

    public Engine(ConnectionProperties2 connection) {
        this.connection = connection;
    }

    /**
     * The plan of the rows of a query.
     */
    public Plan plan(ExecuteRequest request) throws Exception {
        QueryBody body = request.getQuery().getSelect();
        if (request.getQuery().getBeginTransaction() != null || request.getQuery().getEndTransaction() != null)
            return Plan.ofCount(0);
        if (body == null)
            throw ErrorFactory.create(ErrorCategory.STMT, Messages2.format("The statement is not supported: {0}", request.getQuery().getSql()));
        return SelectBuilder.evaluate(connection, body, null);
    }

    /**
     * Runs a plan, reporting its progress to the listener.
     */
    public Plan run(Plan plan, int mode, StatusCallback listener) throws Exception {
        if (listener != null)
            listener.reportStatus(mode, "Executed.");
        return plan;
    }
}
