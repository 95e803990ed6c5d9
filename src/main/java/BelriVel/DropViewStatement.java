package BelriVel;

/**
 * The statement of DROP VIEW, which the data source cannot do.
 */
public class DropViewStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        throw unsupported("DROP VIEW");
    }
}
