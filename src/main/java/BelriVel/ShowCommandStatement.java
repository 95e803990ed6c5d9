package BelriVel;

/**
 * The statement of a SHOW command: the rows of its system table, those of the table or procedure it names, which
 * must exist.
 */
public class ShowCommandStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        ShowCommand show = (ShowCommand) query.getStatement();
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(show.getSystemTable());
        if (show.getObject() != null) {
            boolean procedure = show.getSystemTable().startsWith("sys_procedure");
            if (procedure)
                ScriptTable.load(show.getObject(), ".rsb");
            else
                ScriptTable.get(connection, show.getObject());
            sql.append(procedure ? " WHERE ProcedureName = '" : " WHERE TableName = '").append(show.getObject().replace("'", "''")).append('\'');
        }
        return SelectBuilder.evaluate(connection, NativeQuery.parse(sql.toString()).getSelect(), null);
    }
}
