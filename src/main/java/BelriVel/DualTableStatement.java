package BelriVel;

/**
 * The statement of a query of the DUAL table (IncludeDualTable): a table of one row without columns.
 */
public class DualTableStatement extends SelectBuilder {

    @Override
    public Plan createPlan() throws Exception {
        QueryBody select = (QueryBody) query.getSelect().clone();
        select.setPrimaryTable(null);
        return evaluate(connection, select, null);
    }
}
