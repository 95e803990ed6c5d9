package BelriVel;

/**
 * The statement of DROP TABLE [IF EXISTS] t: drops a temporary table; the data source has no other to drop.
 */
public class DropTableStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        TableDefinition drop = query.getDropTable();
        if (!TempTable.isTemp(drop.getName()))
            throw ErrorMessageCatalog.createException("DropTable", "The drop table operation is not supported in {0} data base.", connection.getDomain());
        if (!drop.isIfNotExists())
            TempTable.get(connection, drop.getName(), false);
        connection.getTempTables().remove(drop.getName().toLowerCase());
        return Plan.ofCount(0);
    }
}
