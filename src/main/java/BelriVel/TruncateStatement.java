package BelriVel;

/**
 * The statement of TRUNCATE [TABLE] t: deletes every item of the table, or every row of a temporary table.
 */
public class TruncateStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        TruncateTableStatement truncate = query.getTruncate();
        if (truncate.getPartitions() != null)
            throw unsupported("TRUNCATE TABLE WITH PARTITIONS");
        if (TempTable.isTemp(truncate.getName())) {
            TempTable.get(connection, truncate.getName(), false).clear();
            return Plan.ofCount(0);
        }
        DeleteStatement delete = new DeleteStatement();
        delete.setConnection(connection);
        delete.setQuery(NativeQuery.parse("DELETE FROM [" + truncate.getName() + "]"));
        return delete.createPlan();
    }
}
