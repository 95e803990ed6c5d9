package BelriVel;

/**
 * The statement of MERGE, which the data source cannot do.
 */
public class MergeStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        throw ErrorMessageCatalog.createException("Merge", "The merge operation is not supported in {0} data base.", connection.getDomain());
    }
}
