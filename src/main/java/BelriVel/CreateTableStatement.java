package BelriVel;

/**
 * The statement of CREATE TABLE, which the data source cannot do.
 */
public class CreateTableStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        throw unsupported("CREATE TABLE");
    }
}
