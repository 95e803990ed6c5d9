package BelriVel;

/**
 * The statement of UPDATE t SET (columns) = (query): the columns take the values of the query's first row.
 */
public class UpdateFromStatement extends UpdateExecStatement {

    @Override
    public Plan createPlan() throws Exception {
        UpdateStatement update = query.getUpdate();
        Plan values = SelectBuilder.evaluate(connection, update.getFrom(), null);
        if (!values.next())
            return Plan.ofCount(0);
        ExprList<ColumnSet> set = new ExprList<ColumnSet>();
        for (int i = 0; i < update.getColumns().size(); i++)
            set.add(new ColumnExpression(update.getColumns().get(i).getName(), new LiteralNode(ExprNode.of(values.getValue(i)))));
        update.setColumns(set);
        return super.createPlan();
    }
}
