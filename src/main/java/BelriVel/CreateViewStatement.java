package BelriVel;

/**
 * The statement of CREATE VIEW, which the data source cannot do.
 */
public class CreateViewStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        throw unsupported("CREATE " + query.getCreateView().getKind());
    }
}
