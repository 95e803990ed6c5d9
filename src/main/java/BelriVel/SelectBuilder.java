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
        if (table.getOrderBy() != null)
            plan = pivot(connection, plan, table.getOrderBy(), outer);
        ColumnInfo[] columns = plan.getColumns();
        ColumnInfo[] labeled = new ColumnInfo[columns.length];
        for (int i = 0; i < columns.length; i++)
            labeled[i] = columns[i].withTable(table.getAlias());
        return new QueryAnalyzer(connection, null).analyze(labeled, read(plan)).getPlan();
    }

    /**
     * The rows of a table PIVOT turns values of a column into columns of aggregates, or UNPIVOT turns columns into
     * rows of a name and a value.
     */
    private static Plan pivot(ConnectionProperties2 connection, Plan input, TableDefinition2 def, QueryContext outer) throws Exception {
        ColumnInfo[] in = input.getColumns();
        Vector rows = read(input);
        DataSource[] values = def.getColumns();
        ExprList<String> names = ((PivotParser.PivotClause) def).getValueNames();
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        Vector out = new Vector();
        QueryContext ctx = new QueryContext(connection, in, outer);
        QueryContext previous = ctx.enter();
        try {
            if (def.getSchema() == Schema.UNPIVOT) {
                List<Integer> turned = new ArrayList<Integer>();
                for (DataSource v : values)
                    turned.add(ctx.indexOf(null, v instanceof ColumnSet ? ((ColumnSet) v).getName() : v.toExprNode().getText("")));
                if (turned.contains(-1))
                    throw ErrorFactory.create(ErrorCategory.SQL, Messages2.get("An UNPIVOT column is not a column of its table."));
                for (int i = 0; i < in.length; i++)
                    if (!turned.contains(i))
                        columns.add(in[i]);
                columns.add(in[turned.get(0)].renamed(columns.size() + 1, def.getValues().getName()).withType(java.sql.Types.VARCHAR));
                columns.add(in[turned.get(0)].renamed(columns.size() + 1, def.getKeys().getName()));
                for (Object r : rows) {
                    Object[] row = (Object[]) r;
                    for (int t = 0; t < turned.size(); t++) {
                        if (row[turned.get(t)] == null)
                            continue;
                        List<Object> o = new ArrayList<Object>();
                        for (int i = 0; i < in.length; i++)
                            if (!turned.contains(i))
                                o.add(row[i]);
                        o.add(names.get(t));
                        o.add(row[turned.get(t)]);
                        out.add(o.toArray());
                    }
                }
            } else {
                DataSource aggregate = def.getKeys() instanceof ColumnExpression && ((ColumnExpression) def.getKeys()).getExpression() != null
                        ? ((ColumnExpression) def.getKeys()).getExpression() : def.getKeys();
                int pivotIndex = ctx.indexOf(null, def.getValues().getName());
                if (pivotIndex < 0)
                    throw ErrorFactory.create(ErrorCategory.SQL, Messages2.format("Invalid column name [{0}].", def.getValues().getName()));
                List<Integer> grouped = new ArrayList<Integer>();
                for (int i = 0; i < in.length; i++)
                    if (i != pivotIndex && !mentions(aggregate, in[i].getName()))
                        grouped.add(i);
                java.util.LinkedHashMap<List<ExprNode>, Vector> groups = new java.util.LinkedHashMap<List<ExprNode>, Vector>();
                for (Object r : rows) {
                    List<ExprNode> key = new ArrayList<ExprNode>();
                    for (int i : grouped)
                        key.add(ExprNode.of(((Object[]) r)[i]));
                    if (!groups.containsKey(key))
                        groups.put(key, new Vector());
                    groups.get(key).add(r);
                }
                for (int i : grouped)
                    columns.add(in[i]);
                NodeList<SourceNode> target = new NodeList<SourceNode>();
                target.add(new ColumnExpression("value", aggregate));
                int[] types = new int[values.length];
                for (Vector group : groups.values()) {
                    List<Object> o = new ArrayList<Object>();
                    for (int i : grouped)
                        o.add(((Object[]) group.get(0))[i]);
                    for (int v = 0; v < values.length; v++) {
                        ExprNode value = values[v].toExprNode();
                        Vector subset = new Vector();
                        for (Object r : group) {
                            Object x = ((Object[]) r)[pivotIndex];
                            if (x != null && !value.isNull() && ComparisonNode.compare(ExprNode.of(x), value) == 0)
                                subset.add(r);
                        }
                        ProjectNode cell = new ProjectNode(connection, target, new QueryAnalyzer(connection, null).analyze(in, subset).getPlan());
                        cell.setOuter(outer);
                        cell.build();
                        cell.next();
                        o.add(cell.getValue(0));
                        if (cell.getValue(0) != null)
                            types[v] = cell.getColumns()[0].getSqlType();
                    }
                    out.add(o.toArray());
                }
                for (int v = 0; v < values.length; v++)
                    columns.add(new ColumnInfo(columns.size() + 1, "", "", "", names.get(v), types[v] == 0 ? java.sql.Types.INTEGER : types[v], 0, 0, 0, 0,
                            false, true, false, true, true, false, false, "", null, null));
            }
        } finally {
            QueryContext.restore(previous);
        }
        return new QueryAnalyzer(connection, null).analyze(columns.toArray(new ColumnInfo[columns.size()]), out).getPlan();
    }

    // True when the expression reads a column of that name.
    private static boolean mentions(Object node, String column) {
        if (node instanceof ColumnExpression && ((ColumnExpression) node).getExpression() == null)
            return ((ColumnExpression) node).getName().equalsIgnoreCase(column);
        if (node instanceof ColumnExpression)
            return mentions(((ColumnExpression) node).getExpression(), column);
        if (node instanceof NamedFunction) {
            for (Object arg : ((NamedFunction) node).getArguments())
                if (mentions(arg, column))
                    return true;
        } else if (node instanceof BinaryExpression)
            return mentions(((BinaryExpression) node).getLeft(), column) || mentions(((BinaryExpression) node).getRight(), column);
        return false;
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
