package BelriVel;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * The statement of a SELECT: it reads the rows of the query's tables, joins them and evaluates the query on them.
 */
public class SelectBuilder extends BaseStatement {
    private Plan resultPlan;

    public void setStatement(NativeQuery statement) throws Exception {
        setQuery(statement);
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void compose() throws Exception {
        resultPlan = evaluate(connection, query.getSelect(), null);
    }

    public Plan getResult() {
        return resultPlan;
    }

    @Override
    public Plan createPlan() throws Exception {
        compose();
        return getResult();
    }

    /**
     * The rows of a query, evaluated in the context of an enclosing query when it is a subquery.
     */
    public static Plan evaluate(ConnectionProperties2 connection, QueryBody body, QueryContext outer) throws Exception {
        ProjectNode project;
        if (body instanceof JoinTable) {
            JoinTable union = (JoinTable) body;
            Plan left = evaluate(connection, union.getLeft(), outer);
            Plan right = evaluate(connection, union.getRight(), outer);
            if (left.getColumns().length != right.getColumns().length)
                throw ErrorFactory.create(ErrorCategory.SQL, Messages2.get("The queries of a UNION have different numbers of columns."));
            Vector rows = read(left);
            rows.addAll(read(right));
            NodeList<SourceNode> all = new NodeList<SourceNode>();
            all.add(new WildcardExpression());
            project = new ProjectNode(connection, all, new QueryAnalyzer(connection, null).analyze(left.getColumns(), rows).getPlan());
            project.setDistinct(union.getContext() == null || !union.getContext().isAll());
        } else {
            SelectQuery q = (SelectQuery) body;
            project = new ProjectNode(connection, q.getSources(), source(connection, q.getFirstTable(), outer));
            project.setWhere(q.getWhere());
            project.setGroups(q.getFields());
            project.setHaving(q.getOrderBy());
            project.setDistinct(q.isDistinct());
        }
        project.setSortKeys(body.getSortKeys());
        project.setLimit(body.getLimit());
        project.setOuter(outer);
        project.build();
        return project;
    }

    private static Vector read(Plan plan) throws Exception {
        Vector rows = new Vector();
        int n = plan.getColumns().length;
        while (plan.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++)
                row[i] = plan.getValue(i);
            rows.add(row);
        }
        plan.close();
        return rows;
    }

    /**
     * The rows of a table of a FROM clause joined, from left to right, to the tables of its chain of joins;
     * one empty row for none.
     */
    private static Plan source(ConnectionProperties2 connection, Query table, QueryContext outer) throws Exception {
        QueryAnalyzer analyzer = new QueryAnalyzer(connection, null);
        if (table == null)
            return analyzer.analyze(new ColumnInfo[0], new Vector()).getPlan();
        Plan plan = single(connection, table, outer);
        for (Query t = table; t.hasJoin(); t = t.getJoin().getTable())
            plan = join(connection, plan, single(connection, t.getJoin().getTable(), outer), t.getJoin(), outer);
        return plan;
    }

    // The rows of one table, its columns those of the table of its alias.
    private static Plan single(ConnectionProperties2 connection, Query table, QueryContext outer) throws Exception {
        Plan plan = table.hasNestedQuery() ? evaluate(connection, table.getNestedQuery(), outer) : readTable(connection, table);
        ColumnInfo[] columns = plan.getColumns();
        ColumnInfo[] labeled = new ColumnInfo[columns.length];
        for (int i = 0; i < columns.length; i++)
            labeled[i] = columns[i].withTable(table.getAlias());
        return new QueryAnalyzer(connection, null).analyze(labeled, read(plan)).getPlan();
    }

    /**
     * Reads the rows of a table of the connection.
     */
    static Plan readTable(ConnectionProperties2 connection, Query table) throws Exception {
        throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, Messages2.format("The table [{0}] does not exist.", table.getName()));
    }

    // The rows of a join of two tables, of the join's kind.
    private static Plan join(ConnectionProperties2 connection, Plan left, Plan right, JoinClause join, QueryContext outer) throws Exception {
        ColumnInfo[] leftColumns = left.getColumns(), rightColumns = right.getColumns();
        Vector leftRows = read(left), rightRows = read(right);
        ColumnInfo[] columns = new ColumnInfo[leftColumns.length + rightColumns.length];
        System.arraycopy(leftColumns, 0, columns, 0, leftColumns.length);
        System.arraycopy(rightColumns, 0, columns, leftColumns.length, rightColumns.length);
        String kind = join.getKind();
        boolean[] rightMatched = new boolean[rightRows.size()];
        Vector rows = new Vector();
        QueryContext ctx = new QueryContext(connection, columns, outer);
        QueryContext previous = ctx.enter();
        try {
            for (Object l : leftRows) {
                boolean matched = false;
                for (int r = 0; r < rightRows.size(); r++) {
                    Object[] row = concat((Object[]) l, (Object[]) rightRows.get(r));
                    ctx.setRow(row);
                    if (join.getCondition() == null || Boolean.TRUE.equals(join.getCondition().test())) {
                        rows.add(row);
                        matched = true;
                        rightMatched[r] = true;
                    }
                }
                if (!matched && (kind.equals("LEFT") || kind.equals("FULL")))
                    rows.add(concat((Object[]) l, new Object[rightColumns.length]));
            }
            if (kind.equals("RIGHT") || kind.equals("FULL"))
                for (int r = 0; r < rightRows.size(); r++)
                    if (!rightMatched[r])
                        rows.add(concat(new Object[leftColumns.length], (Object[]) rightRows.get(r)));
        } finally {
            QueryContext.restore(previous);
        }
        return new QueryAnalyzer(connection, null).analyze(columns, rows).getPlan();
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] row = new Object[a.length + b.length];
        System.arraycopy(a, 0, row, 0, a.length);
        System.arraycopy(b, 0, row, a.length, b.length);
        return row;
    }
}
