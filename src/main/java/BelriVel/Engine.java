package BelriVel;

/**
 * The engine that runs statements on the rows of the connection's tables.
 */
public class Engine {
    private final EngineConnection connection;

    public Engine(EngineConnection connection) {
        this.connection = connection;
    }

    /**
     * The plan of the rows of a query.
     */
    public Plan plan(ExecuteRequest request) throws Exception {
        QueryBody body = request.getQuery().getSelect();
        if (request.getQuery().getBeginTransaction() != null || request.getQuery().getEndTransaction() != null)
            return Plan.ofCount(0);
        NativeQuery q = request.getQuery();
        if (q.getCreateLocalView() != null || q.getAlterLocalView() != null || q.getDropLocalView() != null)
            return localView(q);
        if (body == null)
            throw ErrorFactory.create(ErrorCategory.STMT, SqlMessages.format("The statement is not supported: {0}", request.getQuery().getSql()));
        return SelectBuilder.evaluate(connection, body, null);
    }

    // CREATE, ALTER or DROP [IF EXISTS] LOCAL VIEW: the view of the connection is made, changed or dropped.
    private Plan localView(NativeQuery q) throws Exception {
        String name = q.getStatement().getName();
        boolean exists = connection.getViews().containsKey(name.toLowerCase());
        if (q.getCreateLocalView() != null ? exists : !exists && (q.getAlterLocalView() != null || !q.getDropLocalView().isIfNotExists()))
            throw ErrorFactory.create(ErrorCategory.STMT, SqlMessages.format(exists ? "The view [{0}] already exists." : "The view [{0}] does not exist.", name));
        if (q.getDropLocalView() != null)
            connection.getViews().remove(name.toLowerCase());
        else
            connection.getViews().put(name.toLowerCase(), ((DefinitionCommand) q.getStatement()).getBody());
        return Plan.ofCount(0);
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
