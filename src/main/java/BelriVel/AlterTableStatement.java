package BelriVel;

/**
 * The statement of ALTER TABLE and ALTER VIEW, which the data source cannot do.
 */
public class AlterTableStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        throw unsupported("ALTER " + ((DefinitionCommand) query.getStatement()).getKind());
    }
}
