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
        // A top-level query runs with no enclosing context, and its WHERE is checked for licensed
        // conditions.
        resultPlan = evaluate(connection, query.getSelect(), null);
    }

    public Plan getResult() {
        return resultPlan;
    }

    @Override
    public Plan createPlan() throws Exception {
        // Each call composes the plan again, so every call returns a new plan.
        compose();
        return getResult();
    }

    /**
     * The rows of a query, evaluated in the context of an enclosing query when it is a subquery.
     */
    public static Plan evaluate(EngineConnection connection, QueryBody body, QueryContext outer) throws Exception {
        return evaluate(connection, body, outer, true);
    }

    /**
     * The rows of a query; with licensed, a condition of its WHERE that needs an edition of the driver is refused
     * first (refuseLicensed). The driver's own reads (the parents of a relation, the row of an UPSERT's key) are not
     * the user's WHERE.
     */
    static Plan evaluate(EngineConnection connection, QueryBody body, QueryContext outer, boolean licensed) throws Exception {
        ProjectNode project;
        if (body instanceof UnionQuery) {
            UnionQuery union = (UnionQuery) body;
            // Both sides are evaluated in full and read into memory. The column names and types of
            // the result come from the left side only.
            Plan left = evaluate(connection, union.getLeft(), outer);
            Plan right = evaluate(connection, union.getRight(), outer);
            if (left.getColumns().length != right.getColumns().length)
                throw ErrorFactory.create(ErrorCategory.SQL, SqlMessages.get("The queries of a UNION have different numbers of columns."));
            Vector rows = read(left);
            rows.addAll(read(right));
            NodeList<SourceNode> all = new NodeList<SourceNode>();
            all.add(new WildcardExpression());
            project = new ProjectNode(connection, all, new QueryAnalyzer(connection, null).analyze(left.getColumns(), rows).getPlan());
            // A UNION without a mode is treated as distinct, and only UNION ALL keeps duplicate
            // rows.
            project.setDistinct(union.getMode() == null || !union.getMode().isAll());
        } else {
            SelectQuery q = (SelectQuery) body;
            // The licence check runs before any table is read, so a refused query sends no
            // request.
            if (licensed && ScriptTable.isGraph(connection)) {
                refuseLicensed(q.getFirstTable(), q.getWhere());
                // the conditions of its joins too
                for (Query t = q.getFirstTable(); t.hasJoin(); t = t.getJoin().getTable())
                    refuseLicensed(q.getFirstTable(), t.getJoin().getCondition());
            }
            // The WHERE passed to source only gives the scripts their inputs and the conditions
            // they may push down. setWhere applies it again to the joined rows, so a condition a
            // script ignores still filters the result.
            project = new ProjectNode(connection, q.getSources(), source(connection, q.getFirstTable(), q.getWhere(), pushedSortKeys(q), outer));
            project.setWhere(q.getWhere());
            project.setGroups(q.getFields());
            project.setHaving(q.getHaving());
            project.setDistinct(q.isDistinct());
        }
        // For a UNION, the sort keys and the limit apply to the combined rows.
        project.setSortKeys(body.getSortKeys());
        project.setLimit(body.getLimit());
        project.setOuter(outer);
        project.build();
        return project;
    }

    static Vector read(Plan plan) throws Exception {
        Vector rows = new Vector();
        // read drains and closes the plan, so a plan passed to it cannot be read again. Each row
        // is an Object[] sized to the plan's columns.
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
     * one empty row for none. The WHERE gives the tables' scripts their inputs.
     */
    private static Plan source(EngineConnection connection, Query table, ExpressionNode where, NodeList<SortKey> sortKeys,
            QueryContext outer) throws Exception {
        QueryAnalyzer analyzer = new QueryAnalyzer(connection, null);
        if (table == null)
            return analyzer.analyze(new ColumnInfo[0], new Vector()).getPlan();
        boolean alone = !table.hasJoin();
        // Sort keys are pushed to the table only when it stands alone, and unqualified columns
        // count as its own only then.
        Plan plan = single(connection, table, where, alone, alone ? sortKeys : null, outer);
        // Joins fold from the left, ((A join B) join C), so each join condition sees the columns
        // of every table before it.
        for (Query t = table; t.hasJoin(); t = t.getJoin().getTable())
            plan = join(connection, plan, single(connection, t.getJoin().getTable(), where, false, null, outer), t.getJoin(), outer);
        return plan;
    }

    // The sort keys of a query whose rows are those of its table in another order: one without grouping, DISTINCT
    // or aggregates; null for others.
    private static NodeList<SortKey> pushedSortKeys(SelectQuery q) {
        // An order can be pushed to the source only when each output row is exactly one source
        // row. Grouping, DISTINCT, HAVING or an aggregate would change that.
        if (q.getSortKeys() == null || q.isDistinct() || (q.getFields() != null && q.getFields().size() > 0) || q.getHaving() != null)
            return null;
        List<NamedFunction> aggregates = new ArrayList<NamedFunction>();
        for (SourceNode s : q.getSources())
            ProjectNode.collectAggregates(s, aggregates);
        for (SortKey k : q.getSortKeys())
            ProjectNode.collectAggregates(k.getExpression(), aggregates);
        return aggregates.isEmpty() ? q.getSortKeys() : null;
    }

    // The rows of one table, its columns those of the table of its alias.
    private static Plan single(EngineConnection connection, Query table, ExpressionNode where, boolean alone, NodeList<SortKey> sortKeys,
            QueryContext outer) throws Exception {
        // A nested query is evaluated in the enclosing context, so a correlated reference still
        // resolves.
        Plan plan = table.hasNestedQuery() ? evaluate(connection, table.getNestedQuery(), outer) : readTable(connection, table, where, alone, sortKeys);
        if (table.getPivot() != null)
            plan = pivot(connection, plan, table.getPivot(), outer);
        ColumnInfo[] columns = plan.getColumns();
        ColumnInfo[] labeled = new ColumnInfo[columns.length];
        // The columns are relabelled with the alias, so alias.column resolves against this table
        // of the FROM.
        for (int i = 0; i < columns.length; i++)
            labeled[i] = columns[i].withTable(table.getAlias());
        return new QueryAnalyzer(connection, null).analyze(labeled, read(plan)).getPlan();
    }

    /**
     * The rows of a table PIVOT turns values of a column into columns of aggregates, or UNPIVOT turns columns into
     * rows of a name and a value.
     */
    private static Plan pivot(EngineConnection connection, Plan input, PivotDefinition def, QueryContext outer) throws Exception {
        ColumnInfo[] in = input.getColumns();
        Vector rows = read(input);
        DataSource[] values = def.getInValues();
        ExprList<String> names = ((PivotParser.PivotClause) def).getValueNames();
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        Vector out = new Vector();
        QueryContext ctx = new QueryContext(connection, in, outer);
        QueryContext previous = ctx.enter();
        try {
            if (def.getType() == PivotKind.UNPIVOT) {
                List<Integer> turned = new ArrayList<Integer>();
                // A column reference is looked up by name, and any other expression by its text.
                // An index of -1 means it is not a column of the input.
                for (DataSource v : values)
                    turned.add(ctx.indexOf(null, v instanceof ColumnSet ? ((ColumnSet) v).getName() : v.toExprNode().getText("")));
                if (turned.contains(-1))
                    throw ErrorFactory.create(ErrorCategory.SQL, SqlMessages.get("An UNPIVOT column is not a column of its table."));
                for (int i = 0; i < in.length; i++)
                    if (!turned.contains(i))
                        columns.add(in[i]);
                // The columns that are not turned come first, then the name column as VARCHAR,
                // then the value column typed like the first turned column. For example, (id, q1,
                // q2) with UNPIVOT over q1 and q2 gives rows (id, name, value).
                columns.add(in[turned.get(0)].renamed(columns.size() + 1, def.getPivotColumn().getName()).withType(java.sql.Types.VARCHAR));
                columns.add(in[turned.get(0)].renamed(columns.size() + 1, def.getAggregate().getName()));
                for (Object r : rows) {
                    Object[] row = (Object[]) r;
                    for (int t = 0; t < turned.size(); t++) {
                        // A null value gives no row, so a row whose q1 is null yields no row for
                        // q1.
                        if (row[turned.get(t)] == null)
                            continue;
                        List<Object> o = new ArrayList<Object>();
                        for (int i = 0; i < in.length; i++)
                            if (!turned.contains(i))
                                o.add(row[i]);
                        // value names and turned columns are paired by position, so names must
                        // follow the order of the IN list.
                        o.add(names.get(t));
                        o.add(row[turned.get(t)]);
                        out.add(o.toArray());
                    }
                }
            } else {
                // An aliased aggregate is unwrapped so that its expression, not the alias, is
                // evaluated for each cell.
                DataSource aggregate = def.getAggregate() instanceof ColumnExpression && ((ColumnExpression) def.getAggregate()).getExpression() != null
                        ? ((ColumnExpression) def.getAggregate()).getExpression() : def.getAggregate();
                int pivotIndex = ctx.indexOf(null, def.getPivotColumn().getName());
                if (pivotIndex < 0)
                    throw ErrorFactory.create(ErrorCategory.SQL, SqlMessages.format("Invalid column name [{0}].", def.getPivotColumn().getName()));
                List<Integer> grouped = new ArrayList<Integer>();
                // Grouping uses every column except the pivot column and the columns the aggregate
                // reads. For example, (region, month, amount) with SUM(amount) FOR month IN (1, 2)
                // groups by region and adds one column per value.
                for (int i = 0; i < in.length; i++)
                    if (i != pivotIndex && !mentions(aggregate, in[i].getName()))
                        grouped.add(i);
                // LinkedHashMap keeps the groups in the order in which their rows first appear.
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
                // A value column takes the SQL type of the last non-null cell for that value, or
                // INTEGER when every cell is null.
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
                            // A null pivot value and a null IN value never match, so rows with
                            // null in the pivot column go into no cell.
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
            // The previous context is restored even when evaluation fails, so a failed pivot does
            // not leave its columns in scope.
            QueryContext.restore(previous);
        }
        return new QueryAnalyzer(connection, null).analyze(columns.toArray(new ColumnInfo[columns.size()]), out).getPlan();
    }

    // True when the expression reads a column of that name.
    private static boolean mentions(Object node, String column) {
        // A bare column is matched by name in any case. Node kinds not listed here count as not
        // reading the column.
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
    static Plan readTable(EngineConnection connection, Query table) throws Exception {
        return readTable(connection, table, null, true, null);
    }

    /**
     * Reads the rows of a table of the connection by running its script, the conjuncts column = value of the WHERE
     * its inputs. The script's resource "query" is SELECT * of the table with the WHERE's conjuncts on this table
     * alone (unqualified columns count when the table is alone in FROM) and the sort keys given, so that it may
     * pass them to the server; the WHERE, ORDER BY and LIMIT are still applied to the rows. A system table, sys_*,
     * has the rows MetaCommandStatement makes, a local view those of its query, Name#TEMP those of the temporary table.
     */
    static Plan readTable(EngineConnection connection, Query table, ExpressionNode where, boolean alone, NodeList<SortKey> sortKeys)
            throws Exception {
        // Views are looked up first, by lower-case name, then temporary tables, system tables and
        // scripts. A view therefore hides a table of the same name.
        QueryBody view = connection.getViews().get(table.getName().toLowerCase());
        if (view != null)
            return evaluate(connection, (QueryBody) view.clone(), null);
        if (TempTable.isTemp(table.getName()))
            return TempTable.get(connection, table.getName(), false).read(connection);
        if (QueryClassifier.isMetaCommand(table.getName()))
            return MetaCommandStatement.readTable(connection, table.getName());
        ScriptTable t = ScriptTable.get(connection, table.getName());
        // The name is bracketed so that a name with spaces or a keyword still parses.
        NativeQuery query = NativeQuery.parse("SELECT * FROM [" + table.getName() + "]");
        ExpressionNode pushed = conjunctsOf(where, table, alone);
        query.getStatement().setWhere(pushed);
        // On a connection that is not Graph, the conditions FilterPushdownVisitor leaves to apply
        // locally are removed from the script's WHERE. The Graph path keeps the whole pushed WHERE
        // for RelationFilter.
        if (pushed != null && !ScriptTable.isGraph(connection))
            query.getStatement().setWhere(without(pushed, new FilterPushdownVisitor(connection).prepare(new PrepareContext(query)).postFilters));
        if (sortKeys != null)
            ((QueryBody) query.getStatement()).setSortKeys(sortKeys);
        java.util.List<Relation> relations = ScriptTable.isGraph(connection)
                ? new RelationFilter(connection, null).prepareQuery(new QueryRequest(query), null, 0).getRelations() : null;
        // Only the first relation drives the reads for each parent value.
        Vector rows = relations == null || relations.isEmpty() ? t.read(connection, query, inputsFrom(where, table, t))
                : readEach(connection, t, query, relations.get(0), inputsFrom(where, table, t));
        return new QueryAnalyzer(connection, null).analyze(t.getColumns(), rows).getPlan();
    }

    // The rows of a table read once for each value its relation's column takes: the referenced column of the rows of
    // the other table that the relation's WHERE selects.
    private static Vector readEach(EngineConnection connection, ScriptTable t, NativeQuery query, Relation relation, DataMap input)
            throws Exception {
        Vector rows = new Vector();
        ExpressionNode where = query.getStatement().getWhere();
        QueryBody parents = (QueryBody) NativeQuery.parse("SELECT [" + relation.getReference() + "] FROM [" + relation.getTable() + "] "
                + StringUtil.orDefault(relation.whereClause, "")).getStatement();
        // licensed is false because this is the driver's own query and not the user's WHERE.
        for (Object parent : read(evaluate(connection, parents, null, false))) {
            ExpressionNode one = new ComparisonNode(new ColumnExpression(relation.getColumn()), ComparisonOperator.EQUAL,
                    new ValueExpression(new ExprNode(DataType.STRING, String.valueOf(((Object[]) parent)[0]))));
            // The WHERE saved before the loop is extended afresh each time, so the conditions on
            // parent values never accumulate. The parent value is compared as text.
            query.getStatement().setWhere(where == null ? one : new BinaryNode(where, LogicalOperator.And, one));
            rows.addAll(t.read(connection, query, DataMap.copy(input, false)));
        }
        return rows;
    }

    // The AND of copies of the top-level conjuncts of the WHERE that read columns of this table only; null for none.
    private static ExpressionNode conjunctsOf(ExpressionNode where, Query table, boolean alone) {
        // Only top-level ANDs are split. An OR is pushed whole, and only when every part of it
        // reads this table.
        if (where instanceof BinaryNode && ((BinaryNode) where).getOperator() == Operator.And) {
            ExpressionNode left = conjunctsOf(((BinaryNode) where).getLeft(), table, alone);
            ExpressionNode right = conjunctsOf(((BinaryNode) where).getRight(), table, alone);
            return left == null ? right : right == null ? left : new BinaryNode(left, Operator.And, right);
        }
        // A clone is pushed so that setting it on the script's query does not share nodes with the
        // user's WHERE.
        return where != null && readsOnly(where, table, alone) ? (ExpressionNode) where.clone() : null;
    }

    // The AND of the conjuncts that are not among the conditions left to apply locally; null for none.
    private static ExpressionNode without(ExpressionNode where, java.util.Vector postFilters) {
        if (where instanceof BinaryNode && ((BinaryNode) where).getOperator() == Operator.And) {
            ExpressionNode left = without(((BinaryNode) where).getLeft(), postFilters);
            ExpressionNode right = without(((BinaryNode) where).getRight(), postFilters);
            return left == null ? right : right == null ? left : new BinaryNode(left, Operator.And, right);
        }
        // Post-filters are matched by identity, so they must come from preparing a query that
        // holds these same nodes, as readTable does.
        for (Object f : postFilters)
            if (f == where)
                return null;
        return where;
    }

    // Refuses a WHERE with a condition, of any form, on a column of a Graph table of the FROM whose filters need the
    // Ultimate edition (ExchangeQueryTranslator.getRequiredLicense), before a table is read: the driver has no licence
    // of it, whether the condition would go into the request's path, into $filter or be applied to the rows.
    private static void refuseLicensed(Query table, Object node) throws Exception {
        if (node instanceof ColumnExpression && ((ColumnExpression) node).getExpression() == null) {
            ColumnExpression column = (ColumnExpression) node;
            // A column without a qualifier is checked against every table of the chain. Nested
            // queries are skipped.
            for (Query t = table; t != null; t = t.hasJoin() ? t.getJoin().getTable() : null)
                if (!t.hasNestedQuery() && (column.getTable() == null || column.getTable().getAlias().equalsIgnoreCase(t.getAlias())))
                    new ExchangeQueryTranslator().checkLicense(t.getName(), column.getName());
        } else if (node instanceof ColumnExpression) {
            refuseLicensed(table, ((ColumnExpression) node).getExpression());
        } else if (node instanceof NamedFunction) {
            for (Object arg : ((NamedFunction) node).getArguments())
                refuseLicensed(table, arg);
        } else if (node instanceof BinaryExpression) {
            refuseLicensed(table, ((BinaryExpression) node).getLeft());
            refuseLicensed(table, ((BinaryExpression) node).getRight());
        } else if (node instanceof BinaryNode) {
            refuseLicensed(table, ((BinaryNode) node).getLeft());
            refuseLicensed(table, ((BinaryNode) node).getRight());
        } else if (node instanceof ComparisonNode) {
            refuseLicensed(table, ((ComparisonNode) node).getLeft());
            refuseLicensed(table, ((ComparisonNode) node).getRight());
        }
    }

    // True when the expression reads columns of this table only, and is made of nodes known to have no subquery.
    private static boolean readsOnly(Object node, Query table, boolean alone) {
        // A parameter counts as a constant, so conditions on parameters can be pushed.
        if (node == null || node instanceof LiteralNode || node instanceof ParameterReference)
            return true;
        if (node instanceof ColumnExpression) {
            ColumnExpression column = (ColumnExpression) node;
            if (column.getExpression() != null)
                return readsOnly(column.getExpression(), table, alone);
            // An unqualified column counts as this table's only when the table is alone in FROM,
            // since with joins it could belong to another.
            return column.getTable() == null ? alone : column.getTable().getAlias().equalsIgnoreCase(table.getAlias());
        }
        if (node instanceof NamedFunction) {
            for (Object arg : ((NamedFunction) node).getArguments())
                if (!readsOnly(arg, table, alone))
                    return false;
            return true;
        }
        if (node instanceof BinaryExpression)
            return readsOnly(((BinaryExpression) node).getLeft(), table, alone) && readsOnly(((BinaryExpression) node).getRight(), table, alone);
        if (node instanceof BinaryNode)
            return readsOnly(((BinaryNode) node).getLeft(), table, alone) && readsOnly(((BinaryNode) node).getRight(), table, alone);
        if (node instanceof ExistsNode) {
            ExistsNode in = (ExistsNode) node;
            // An IN or EXISTS with a subquery is never pushed.
            if (in.getQuery() != null || !readsOnly(in.getLeft(), table, alone))
                return false;
            for (DataSource v : in.getValues())
                if (!readsOnly(v, table, alone))
                    return false;
            return true;
        }
        if (node instanceof ComparisonNode)
            return readsOnly(((ComparisonNode) node).getLeft(), table, alone) && readsOnly(((ComparisonNode) node).getRight(), table, alone);
        // Any other node kind is not pushed, and is left to the local WHERE.
        return false;
    }

    // The input of a table's script: the values of the WHERE's conjuncts column = value on its inputs and columns,
    // then the defaults of its inputs; a required input without a value is an error.
    private static DataMap inputsFrom(ExpressionNode where, Query table, ScriptTable t) throws Exception {
        DataMap input = new DataMap();
        input.setValue("_op", "select");
        OperationInfo info = t.getInfo();
        Vector inputs = info == null ? new Vector() : info.getInputs();
        collectInputs(where, table, t, inputs, input);
        for (Object o : inputs) {
            OperationInfo.Field field = (OperationInfo.Field) o;
            // The default is applied before the required test, so a required input that has a
            // default never fails.
            if (input.getValue(field.name) == null && field.attrs.get("default") != null)
                input.setValue(field.name, (String) field.attrs.get("default"));
            if (input.getValue(field.name) == null && "true".equalsIgnoreCase((String) field.attrs.get("required")))
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, SqlMessages.format("The input [{0}] is required for table [{1}].", field.name, table.getName()));
        }
        return input;
    }

    private static void collectInputs(ExpressionNode node, Query table, ScriptTable t, Vector inputs, DataMap input) throws Exception {
        if (node instanceof BinaryNode && ((BinaryNode) node).getOperator() == Operator.And) {
            collectInputs(((BinaryNode) node).getLeft(), table, t, inputs, input);
            collectInputs(((BinaryNode) node).getRight(), table, t, inputs, input);
        } else if (node instanceof ComparisonNode && ((ComparisonNode) node).getOperator() == ComparisonOperator.EQUAL) {
            ComparisonNode c = (ComparisonNode) node;
            // The column may stand on either side, as in "x = 5" or "5 = x". Only equalities under
            // top-level ANDs are used, and a later one for the same name overwrites an earlier
            // one.
            String name = inputName(c.getLeft(), table, t, inputs);
            DataSource other = c.getRight();
            if (name == null) {
                name = inputName(c.getRight(), table, t, inputs);
                other = c.getLeft();
            }
            String value = name == null ? null : constantText(other);
            if (value != null)
                input.setValue(name, value);
        }
    }

    // The input or column of the table a column of the statement names, as the table writes it; null for none.
    private static String inputName(DataSource node, Query table, ScriptTable t, Vector inputs) {
        if (!(node instanceof ColumnExpression) || ((ColumnExpression) node).getExpression() != null)
            return null;
        ColumnExpression column = (ColumnExpression) node;
        if (column.getTable() != null && !column.getTable().getAlias().equalsIgnoreCase(table.getAlias()))
            return null;
        // Inputs are searched before columns, and the name is returned as the table spells it.
        for (Object o : inputs)
            if (((OperationInfo.Field) o).name.equalsIgnoreCase(column.getName()))
                return ((OperationInfo.Field) o).name;
        for (ColumnInfo c : t.getColumns())
            if (c.getName().equalsIgnoreCase(column.getName()))
                return c.getName();
        return null;
    }

    // The value of an expression that reads no column, as text; null when it has none or reads a column.
    static String constantText(DataSource node) {
        // The context is entered with no columns, so a column reference fails to evaluate and
        // counts as not constant.
        QueryContext previous = new QueryContext(null, new ColumnInfo[0], null).enter();
        try {
            return node.toExprNode().getText(null);
        } catch (RuntimeException e) {
            return null;
        } finally {
            QueryContext.restore(previous);
        }
    }

    // The rows of a join of two tables, of the join's kind.
    private static Plan join(EngineConnection connection, Plan left, Plan right, JoinClause join, QueryContext outer) throws Exception {
        ColumnInfo[] leftColumns = left.getColumns(), rightColumns = right.getColumns();
        Vector leftRows = read(left), rightRows = read(right);
        ColumnInfo[] columns = new ColumnInfo[leftColumns.length + rightColumns.length];
        System.arraycopy(leftColumns, 0, columns, 0, leftColumns.length);
        System.arraycopy(rightColumns, 0, columns, leftColumns.length, rightColumns.length);
        String kind = join.getKind();
        // rightMatched records which right rows matched any left row, so that RIGHT and FULL can
        // add the ones that did not.
        boolean[] rightMatched = new boolean[rightRows.size()];
        Vector rows = new Vector();
        QueryContext ctx = new QueryContext(connection, columns, outer);
        QueryContext previous = ctx.enter();
        try {
            // This is a nested loop over every pair of left and right rows. Matched rows come in
            // left order, and unmatched right rows are added at the end.
            for (Object l : leftRows) {
                boolean matched = false;
                for (int r = 0; r < rightRows.size(); r++) {
                    Object[] row = concat((Object[]) l, (Object[]) rightRows.get(r));
                    ctx.setRow(row);
                    // With no condition every pair matches, as in a cross join. A condition that
                    // is false or null does not match.
                    if (join.getCondition() == null || Boolean.TRUE.equals(join.getCondition().test())) {
                        rows.add(row);
                        matched = true;
                        rightMatched[r] = true;
                    }
                }
                // Kinds are compared exactly as "LEFT", "RIGHT" and "FULL". Any other kind drops
                // unmatched rows, as an inner join does.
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
