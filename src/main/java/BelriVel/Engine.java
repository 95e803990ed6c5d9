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
     * The plan of the rows of a request: a query is evaluated; other statements change no rows here.
     */
    public Plan plan(ExecuteRequest request) throws Exception {
        QueryBody body = request.getQuery().getSelect();
        if (body != null)
            return SelectBuilder.evaluate(connection, body, null);
        return new QueryAnalyzer(connection, request.getQuery()).analyze(new ColumnInfo[0], new java.util.Vector()).getPlan();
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
