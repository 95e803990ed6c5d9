/*
 * Plan that computes its whole result in memory when build is called. The setters supply the
 * clauses, and build must run before getColumns, next or getValue, because columns and rows stay
 * null until then. Expressions are evaluated through a QueryContext whose current row is switched
 * as each step walks the rows; the previous context is restored afterwards. After build, the rows
 * are read forward as a cursor.
 */
package BelriVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The rows of a select list over the rows of its input: the input filtered by WHERE, grouped by GROUP BY with
 * its aggregates, filtered by HAVING, projected, made DISTINCT, sorted by ORDER BY and cut by LIMIT and OFFSET.
 * An input without columns is one empty row.
 */
public class ProjectNode extends Plan {
    private final EngineConnection connection;
    private final NodeList<SourceNode> target;
    private final Plan input;
    private SchemaInfo schema;
    private StatementOptions options;
    private boolean distinct;
    private ExpressionNode where;
    private NodeList<AbstractField> groups;
    private ExpressionNode having;
    private NodeList<SortKey> sortKeys;
    private LimitExpression limit;
    private QueryContext outer;
    private ColumnInfo[] columns;
    private List<Object[]> rows;
    /**
     * Starts at -1 so that the first next moves to row 0.
     */
    private int position = -1;

    public ProjectNode(EngineConnection connection, NodeList<SourceNode> target, Plan input) {
        this.connection = connection;
        this.target = target;
        this.input = input;
    }

    public void setSchema(SchemaInfo schema) {
        this.schema = schema;
    }

    public void setOptions(StatementOptions options) {
        this.options = options;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public void setWhere(ExpressionNode where) {
        this.where = where;
    }

    public void setGroups(NodeList<AbstractField> groups) {
        this.groups = groups;
    }

    public void setHaving(ExpressionNode having) {
        this.having = having;
    }

    public void setSortKeys(NodeList<SortKey> sortKeys) {
        this.sortKeys = sortKeys;
    }

    public void setLimit(LimitExpression limit) {
        this.limit = limit;
    }

    public void setOuter(QueryContext outer) {
        this.outer = outer;
    }

    /**
     * Reads the input and computes the rows.
     */
    public void build() throws Exception {
        // Columns from the schema, when one is set, take precedence over those the input reports.
        ColumnInfo[] in = schema != null ? schema.getColumns() : input.getColumns();
        List<Object[]> source = new ArrayList<Object[]>();
        // With no input columns the input is closed unread and one empty row stands in, so a
        // select of constants yields exactly one row.
        if (in.length == 0) {
            source.add(new Object[0]);
            input.close();
        } else
            source.addAll(SelectBuilder.read(input));

        List<String> names = new ArrayList<String>();
        List<DataSource> exprs = new ArrayList<DataSource>();
        // Expanding fills names and exprs in step, so index i of each refers to the same result
        // column.
        for (SourceNode node : target)
            expand(node, in, names, exprs);

        QueryContext ctx = new QueryContext(connection, in, outer);
        // Entering the context lets expressions resolve column references against the row set on
        // ctx; the finally block restores the previous context.
        QueryContext previous = ctx.enter();
        try {
            List<Object[]> filtered = new ArrayList<Object[]>();
            for (Object[] row : source) {
                ctx.setRow(row);
                // Only a TRUE result keeps a row; NULL and FALSE both drop it.
                if (where == null || Boolean.TRUE.equals(where.test()))
                    filtered.add(row);
            }
            List<NamedFunction> aggregates = new ArrayList<NamedFunction>();
            for (DataSource e : exprs)
                collectAggregates(e, aggregates);
            // Aggregates in the select list, HAVING and ORDER BY are all collected, so each is
            // computed once per group.
            collectAggregates(having, aggregates);
            if (sortKeys != null)
                for (SortKey k : sortKeys)
                    collectAggregates(k.getExpression(), aggregates);
            // An aggregate without GROUP BY still groups, making the whole filtered input a single
            // group.
            boolean grouped = (groups != null && groups.size() > 0) || aggregates.size() > 0;

            List<List<Object[]>> sets = new ArrayList<List<Object[]>>();
            if (!grouped) {
                for (Object[] row : filtered)
                    sets.add(Collections.singletonList(row));
            } else {
                // A LinkedHashMap keeps groups in order of first appearance; keys are lists of
                // evaluated group values, matched through list equality of ExprNode values.
                Map<List<ExprNode>, List<Object[]>> byKey = new LinkedHashMap<List<ExprNode>, List<Object[]>>();
                for (Object[] row : filtered) {
                    ctx.setRow(row);
                    List<ExprNode> key = new ArrayList<ExprNode>();
                    if (groups != null)
                        for (AbstractField g : groups)
                            key.add(((DataSource) g).toExprNode());
                    if (!byKey.containsKey(key))
                        byKey.put(key, new ArrayList<Object[]>());
                    byKey.get(key).add(row);
                }
                sets.addAll(byKey.values());
                // With no rows and no GROUP BY, one empty group is added so an aggregate over
                // empty input still returns a row (COUNT gives 0). With GROUP BY, empty input
                // gives no rows.
                if (sets.isEmpty() && (groups == null || groups.size() == 0))
                    sets.add(new ArrayList<Object[]>());
            }

            List<Object[]> out = new ArrayList<Object[]>();
            final List<ExprNode[]> keys = new ArrayList<ExprNode[]>();
            List<List<ExprNode>> seen = new ArrayList<List<ExprNode>>();
            for (List<Object[]> set : sets) {
                // An empty group uses a row of nulls as wide as the input, so plain column
                // references evaluate to null.
                ctx.setRow(set.isEmpty() ? new Object[in.length] : set.get(0));
                if (grouped)
                    ctx.setAggregates(aggregate(ctx, aggregates, set));
                if (having != null && !Boolean.TRUE.equals(having.test()))
                    continue;
                ExprNode[] values = new ExprNode[exprs.size()];
                for (int i = 0; i < values.length; i++)
                    values[i] = exprs.get(i).toExprNode();
                if (distinct) {
                    List<ExprNode> v = java.util.Arrays.asList(values);
                    // DISTINCT compares the whole list of evaluated values against each row
                    // already kept, and skips repeats before they are sorted or counted.
                    if (seen.contains(v))
                        continue;
                    seen.add(v);
                }
                // Sort values are computed here, while the context still holds this group's row
                // and aggregates.
                ExprNode[] sortValues = new ExprNode[sortKeys == null ? 0 : sortKeys.size()];
                for (int i = 0; i < sortValues.length; i++)
                    sortValues[i] = sortValue(sortKeys.get(i).getExpression(), names, values);
                Object[] row = new Object[values.length];
                for (int i = 0; i < row.length; i++)
                    row[i] = values[i].getObject();
                out.add(row);
                keys.add(sortValues);
            }

            if (sortKeys != null && sortKeys.size() > 0) {
                // Indices are sorted rather than rows, so each row stays paired with its sort
                // keys; Arrays.sort on objects is stable, so ties keep output order.
                Integer[] order = new Integer[out.size()];
                for (int i = 0; i < order.length; i++)
                    order[i] = i;
                java.util.Arrays.sort(order, new Comparator<Integer>() {
                    public int compare(Integer a, Integer b) {
                        for (int k = 0; k < sortKeys.size(); k++) {
                            ExprNode x = keys.get(a)[k], y = keys.get(b)[k];
                            // Nulls compare lowest, so they come first ascending and last
                            // descending, since Desc negates the comparison.
                            int c = x.isNull() ? (y.isNull() ? 0 : -1) : y.isNull() ? 1 : ComparisonNode.compare(x, y);
                            if (c != 0)
                                return sortKeys.get(k).getDirection() == SortDirection.Desc ? -c : c;
                        }
                        return 0;
                    }
                });
                List<Object[]> sorted = new ArrayList<Object[]>();
                for (Integer i : order)
                    sorted.add(out.get(i));
                out = sorted;
            }
            if (limit != null) {
                // Offset and count are clamped to the row count: with 10 rows, offset 8 and count
                // 5, from is 8 and to is min(10, 13) = 10, giving 2 rows. A negative count means
                // no limit.
                int from = Math.min(limit.getOffset(), out.size());
                int to = limit.getRowCount() < 0 ? out.size() : Math.min(out.size(), from + limit.getRowCount());
                // The sublist is copied, so rows does not depend on the list it was cut from.
                out = new ArrayList<Object[]>(out.subList(from, to));
            }
            rows = out;
            columns = new ColumnInfo[names.size()];
            for (int i = 0; i < columns.length; i++)
                columns[i] = describe(i, names.get(i), exprs.get(i), in, out);
        } finally {
            QueryContext.restore(previous);
        }
    }

    // The items a select-list node stands for: * and t.* are all columns (of table t).
    private void expand(SourceNode node, ColumnInfo[] in, List<String> names, List<DataSource> exprs) {
        // A wildcard adds every input column, or, for t.*, those whose table matches t's alias
        // ignoring case. A bare * over no columns adds nothing, but a t.* that matches no column
        // throws.
        if (node instanceof WildcardExpression) {
            TableReference t = ((WildcardExpression) node).getTable();
            boolean any = false;
            for (ColumnInfo c : in) {
                if (t == null || OsUtils.equalsIgnoreCase(t.getAlias(), c.getTable())) {
                    names.add(c.getName());
                    // The column expression is qualified by its source table, so same-named
                    // columns of different tables stay distinct.
                    exprs.add(new ColumnExpression(c.getTable() == null ? null : Query.ofAlias(c.getTable()), c.getName()));
                    any = true;
                }
            }
            if (!any && t != null)
                throw new IllegalArgumentException(SqlMessages.format("The table [{0}] is not in the query.", t.getAlias()));
            return;
        }
        ColumnSet c = (ColumnSet) node;
        // The result name is the alias when it is not empty, otherwise the column's own name.
        names.add(OsUtils.defaultIfEmpty(c.getAlias(), c.getName()));
        exprs.add(c);
    }

    // A sort key's value: an ordinal of the select list, an alias of it, or the key evaluated on the row.
    private ExprNode sortValue(DataSource key, List<String> names, ExprNode[] values) {
        // A numeric literal is a 1-based position in the select list: ORDER BY 2 takes values[1].
        // Zero or a position beyond the list throws.
        if (key instanceof LiteralNode && key.toExprNode().getType() == DataType.NUMBER) {
            int i = key.toExprNode().toInt(0);
            if (i < 1 || i > values.length)
                throw new IllegalArgumentException(SqlMessages.format("The ORDER BY position [{0}] is not in the select list.", i));
            return values[i - 1];
        }
        // An unqualified plain name that matches a result name, ignoring case, takes that item's
        // computed value; the first match wins.
        if (key instanceof ColumnExpression && ((ColumnExpression) key).getTable() == null && ((ColumnExpression) key).getExpression() == null)
            for (int i = 0; i < names.size(); i++)
                if (names.get(i).equalsIgnoreCase(((ColumnExpression) key).getName()))
                    return values[i];
        // Any other key is evaluated on the group's current row.
        return key.toExprNode();
    }

    /**
     * Computes each aggregate over the rows of one group by setting each row on the context and
     * evaluating the first argument. Null values are skipped. DISTINCT skips values already seen,
     * and * or no argument counts every row, as TRUE.
     */
    private static Map<NamedFunction, ExprNode> aggregate(QueryContext ctx, List<NamedFunction> aggregates, List<Object[]> set) {
        Map<NamedFunction, ExprNode> values = new IdentityHashMap<NamedFunction, ExprNode>();
        for (NamedFunction f : aggregates) {
            String name = f.getName().toUpperCase();
            Object arg = f.getArguments().size() > 0 ? f.getArguments().get(0) : null;
            boolean star = arg == null || arg instanceof WildcardExpression;
            long count = 0;
            double sum = 0;
            boolean decimal = false;
            ExprNode best = ExprNode.nullValue();
            List<ExprNode> seen = new ArrayList<ExprNode>();
            for (Object[] row : set) {
                ctx.setRow(row);
                ExprNode v = star ? ExprNode.trueNode() : ((DataSource) arg).toExprNode();
                if (v.isNull() || (f.isDistinct() && seen.contains(v)))
                    continue;
                if (f.isDistinct())
                    seen.add(v);
                count++;
                if (name.equals("SUM") || name.equals("AVG")) {
                    Object o = v.getObject();
                    // Any value that is not an integral boxed type makes the result DOUBLE;
                    // otherwise the sum is cast to BIGINT. For 1 and 2 the SUM is 3 as BIGINT,
                    // while for 1 and 2.5 it is 3.5 as DOUBLE. A value that is not a Number is
                    // parsed from its trimmed text.
                    decimal |= !(o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte);
                    sum += o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(v.getText("0").trim());
                } else if (name.equals("MIN") || name.equals("MAX")) {
                    // The first non-null value becomes best; later values replace it only when
                    // strictly lower for MIN or higher for MAX, so among ties the earlier value is
                    // kept.
                    int c = best.isNull() ? 1 : ComparisonNode.compare(v, best);
                    if (best.isNull() || (name.equals("MIN") ? c < 0 : c > 0))
                        best = v;
                }
            }
            ExprNode result;
            // COUNT of no values is 0, while SUM and AVG of no values are null. AVG divides the
            // double sum by the count: 1, 2 and 4 give 7/3. Any other name yields best, which
            // stays null except for MIN and MAX.
            if (name.equals("COUNT"))
                result = new ExprNode(Types.INTEGER, Integer.valueOf((int) count), null);
            else if (name.equals("SUM"))
                result = count == 0 ? ExprNode.nullValue() : decimal ? new ExprNode(Types.DOUBLE, Double.valueOf(sum), null)
                        : new ExprNode(Types.BIGINT, Long.valueOf((long) sum), null);
            else if (name.equals("AVG"))
                result = count == 0 ? ExprNode.nullValue() : new ExprNode(Types.DOUBLE, Double.valueOf(sum / count), null);
            else
                result = best;
            values.put(f, result);
        }
        return values;
    }

    /**
     * Adds the aggregate calls of an expression, not those of its subqueries.
     */
    static void collectAggregates(Object node, List<NamedFunction> out) {
        // Recursion stops at an aggregate call, so calls inside its arguments are not collected
        // separately; other function calls are searched through their arguments.
        if (node instanceof NamedFunction) {
            if (((NamedFunction) node).isAggregate()) {
                out.add((NamedFunction) node);
                return;
            }
            for (Object arg : ((NamedFunction) node).getArguments())
                collectAggregates(arg, out);
        } else if (node instanceof ColumnExpression) {
            collectAggregates(((ColumnExpression) node).getExpression(), out);
        } else if (node instanceof BinaryExpression) {
            collectAggregates(((BinaryExpression) node).getLeft(), out);
            collectAggregates(((BinaryExpression) node).getRight(), out);
        } else if (node instanceof BinaryNode) {
            collectAggregates(((BinaryNode) node).getLeft(), out);
            collectAggregates(((BinaryNode) node).getRight(), out);
        } else if (node instanceof ComparisonNode) {
            collectAggregates(((ComparisonNode) node).getLeft(), out);
            collectAggregates(((ComparisonNode) node).getRight(), out);
            // EXISTS and IN nodes also carry a value list, which is searched as well. Subqueries
            // are not entered because no branch handles them.
            if (node instanceof ExistsNode && ((ExistsNode) node).getValues() != null)
                for (DataSource v : ((ExistsNode) node).getValues())
                    collectAggregates(v, out);
        } else if (node instanceof ComparisonCriterion) {
            collectAggregates(((ComparisonCriterion) node).getLeft(), out);
            collectAggregates(((ComparisonCriterion) node).getRight(), out);
        }
    }

    // The column of a result: its type that of the column it reads, else that of its first value.
    private ColumnInfo describe(int index, String name, DataSource expr, ColumnInfo[] in, List<Object[]> out) {
        // When the result wraps an expression, that expression is used rather than the wrapper.
        DataSource e = expr instanceof ColumnExpression && ((ColumnExpression) expr).getExpression() != null ? ((ColumnExpression) expr).getExpression() : expr;
        if (e instanceof ColumnExpression) {
            ColumnExpression c = (ColumnExpression) e;
            // A result that reads an input column keeps that column's metadata, renumbered to its
            // 1-based result position and given the result name.
            for (ColumnInfo col : in)
                if (col.getName().equalsIgnoreCase(c.getName()) && (c.getTable() == null || OsUtils.equalsIgnoreCase(c.getTable().getAlias(), col.getTable())))
                    return col.renamed(index + 1, name);
        }
        // Otherwise the type comes from a non-null constant, else VARCHAR. The first non-null
        // output value overrides it, and a type still VARCHAR takes the known return type of a
        // named function.
        int type = e.isConstant() && !e.toExprNode().isNull() ? e.toExprNode().getCode() : Types.VARCHAR;
        for (Object[] row : out)
            if (row[index] != null) {
                type = ExprNode.of(row[index]).getCode();
                break;
            }
        if (type == Types.VARCHAR && e instanceof NamedFunction && SqlFunction.find(((NamedFunction) e).getName()) != null)
            type = SqlFunction.find(((NamedFunction) e).getName()).getReturnType();
        return new ColumnInfo(index + 1, "", "", "", name, type, 0, 0, 0, 0, false, true, false, true, true, false, false, "", null, null);
    }

    @Override
    public ColumnInfo[] getColumns() {
        return columns;
    }

    @Override
    public boolean next() {
        // Advances the cursor and returns false once past the last row.
        return ++position < rows.size();
    }

    @Override
    public Object getValue(int index) {
        // Valid only after next has returned true.
        return rows.get(position)[index];
    }
}
