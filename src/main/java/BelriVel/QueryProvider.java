package BelriVel;

/**
 * Runs queries for a statement and makes the plans of their results.
 */
public class QueryProvider {
    private final EngineConnection connection;

    public QueryProvider(EngineConnection connection) {
        this.connection = connection;
    }

    public Object send(ExecuteRequest request) throws Exception {
        return new Engine(connection).plan(request);
    }

    public Plan createPlan(Object response, Object context, int maxSize) throws Exception {
        // send returns the plan from Engine.plan, so the response is cast back as it is.
        return (Plan) response;
    }
}
