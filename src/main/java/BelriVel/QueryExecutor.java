/*
 * Runs a statement by building a plan from its SQL and parameters and passing it to the engine.
 */
package BelriVel;

class QueryExecutor extends BaseStatement {

    @Override
    protected void prepare() throws Exception { // nothing needs to be done.
    }

    @Override
    protected Plan transform(Plan plan) throws Exception {
        return plan;
    }

    @Override
    public Plan execute() throws Exception {
        plan = buildPlan(getEngine(), new ExecuteRequest(sql, parameters, null, null));
        return getEngine().run(plan, mode, listener);
    }
}
