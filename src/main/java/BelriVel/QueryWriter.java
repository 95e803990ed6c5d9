/*
 * Writes a parsed query as SQL text by recursing through writeQuery, writeSelect, writeTable and
 * writeExpr into one StringBuilder. setQuery must come before getOutput. Subqueries in FROM,
 * EXISTS/IN and wrapped expressions are rendered by the renderer that created the writer, while
 * union operands stay in this writer. Names and aliases are quoted by the template engine, which
 * starts as TemplateEngine.DEFAULT and can be replaced with setEngine.
 */
package BelriVel;

import java.util.List;

/**
 * Writes a parsed query as SQL text: the select list, FROM with joins and aliases, WHERE, GROUP BY, HAVING, ORDER BY,
 * LIMIT, and UNION; subqueries are rendered by the renderer that created the writer.
 */
public class QueryWriter {
    private final QueryRenderer renderer;
    private TemplateEngine engine = TemplateEngine.DEFAULT;
    private RecordSource query;

    private QueryWriter(QueryRenderer renderer) {
        this.renderer = renderer;
    }

    public static QueryWriter create(QueryRenderer renderer) {
        return new QueryWriter(renderer);
    }

    public void setEngine(TemplateEngine engine) {
        this.engine = engine;
    }

    public void setQuery(RecordSource query) {
        this.query = query;
    }

    /**
     * With no query set, writeQuery falls through to appending the null object, so the output is
     * the text "null".
     */
    public String getOutput() throws Exception {
        StringBuilder sb = new StringBuilder();
        writeQuery(sb, query);
        return sb.toString();
    }

    private void writeQuery(StringBuilder sb, RecordSource q) throws Exception {
        // The left side is written without parentheses and the right side only gets them when it
        // is itself a union. So (A UNION B) UNION C comes out as A UNION B UNION C, while A UNION
        // (B UNION C) keeps its parentheses.
        if (q instanceof UnionQuery) {
            UnionQuery u = (UnionQuery) q;
            writeQuery(sb, u.getLeft());
            sb.append(u.getMode() != null && u.getMode().isAll() ? " UNION ALL " : " UNION ");
            writeOperand(sb, u.getRight(), u.getRight() instanceof UnionQuery);
        } else if (q instanceof SelectQuery) {
            writeSelect(sb, (SelectQuery) q);
        } else {
            // Any other source is written by its toString and returns early, so it gets no ORDER
            // BY or LIMIT.
            sb.append(q);
            return;
        }
        QueryBody body = (QueryBody) q;
        List<? extends SelectColumn> keys = body.getSortKeys() != null ? body.getSortKeys()
                : q instanceof SelectQuery ? ((SelectQuery) q).getColumns() : null;
        String sep = " ORDER BY ";
        // The loop update switches sep to ", " after the first key, so only the first key is
        // preceded by ORDER BY.
        for (int i = 0; keys != null && i < keys.size(); i++, sep = ", ") {
            sb.append(sep);
            writeExpr(sb, keys.get(i).getExpression());
            if (keys.get(i).getDirection() == SortDirection.Desc)
                sb.append(" DESC");
        }
        LimitExpression limit = body.getLimit();
        // A negative row count means no LIMIT. The offset is checked on its own, so a row count of
        // -1 with offset 10 yields just " OFFSET 10".
        if (limit != null && limit.getRowCount() >= 0)
            sb.append(" LIMIT ").append(limit.getRowCount());
        if (limit != null && limit.getOffset() > 0)
            sb.append(" OFFSET ").append(limit.getOffset());
    }

    private void writeSelect(StringBuilder sb, SelectQuery q) throws Exception {
        sb.append(q.isDistinct() ? "SELECT DISTINCT " : "SELECT ");
        NodeList<SourceNode> items = q.getSources();
        if (items.isEmpty())
            sb.append('*');
        for (int i = 0; i < items.size(); i++) {
            if (i > 0)
                sb.append(", ");
            // Marks where this item's text begins, so the alias check compares the name with only
            // the text just written.
            int start = sb.length();
            writeExpr(sb, items.get(i));
            if (items.get(i) instanceof ColumnExpression && ((ColumnExpression) items.get(i)).getExpression() != null) {
                String name = ((ColumnExpression) items.get(i)).getName();
                // Spaces are ignored in the comparison. An expression written as a + b and named
                // "a+b" gets no alias, but one named "total" gets AS with the quoted name.
                if (!OsUtils.isEmpty(name) && !squeeze(name).equalsIgnoreCase(squeeze(sb.substring(start))))
                    sb.append(" AS ").append(engine.quote(name));
            }
        }
        String sep = " FROM ";
        // Tables are comma-separated, and each one carries its own chain of joins through
        // writeTable.
        for (Query t : q.getTables()) {
            sb.append(sep);
            writeTable(sb, t);
            sep = ", ";
        }
        if (q.getWhere() != null) {
            sb.append(" WHERE ");
            writeExpr(sb, q.getWhere());
        }
        sep = " GROUP BY ";
        // The query's fields are written as the GROUP BY list; an empty list writes no GROUP BY.
        for (AbstractField f : q.getFields()) {
            sb.append(sep);
            writeExpr(sb, f);
            sep = ", ";
        }
        if (q.getHaving() != null) {
            sb.append(" HAVING ");
            writeExpr(sb, q.getHaving());
        }
    }

    // An item named by the text of its expression gets no alias; the text may differ in spaces only.
    private static String squeeze(String s) {
        return s.replaceAll("\\s+", "");
    }

    private void writeTable(StringBuilder sb, Query t) throws Exception {
        writeTableRef(sb, t);
        // Follows each join to the table it brings in and continues from there. ON is written only
        // when the join has a condition.
        for (; t.hasJoin(); t = t.getJoin().getTable()) {
            JoinClause j = t.getJoin();
            sb.append(' ').append(j.getKind()).append(" JOIN ");
            writeTableRef(sb, j.getTable());
            if (j.getCondition() != null) {
                sb.append(" ON ");
                writeExpr(sb, j.getCondition());
            }
        }
    }

    private void writeTableRef(StringBuilder sb, Query t) throws Exception {
        // A nested query is rendered by the renderer, and a table with a parent is written as a
        // parenthesized group. Otherwise the non-null parts are joined with dots in the order
        // table name, schema, name; for example, schema "dbo" and name "Orders" give the quoted
        // dbo followed by a dot and the quoted Orders.
        if (t.hasNestedQuery()) {
            sb.append('(').append(renderer.render(t.getNestedQuery())).append(')');
        } else if (t.hasParent()) {
            sb.append('(');
            writeTable(sb, t.getParentQuery());
            sb.append(')');
        } else {
            String sep = "";
            for (String part : new String[] { t.getTableName(), t.getSchema(), t.getName() }) {
                if (part != null) {
                    sb.append(sep).append(engine.quote(part));
                    sep = ".";
                }
            }
        }
        if (t.isAliasDifferent())
            sb.append(" AS ").append(engine.quote(t.getAlias()));
    }

    private void writeExpr(StringBuilder sb, Object e) throws Exception {
        if (e instanceof LiteralNode) {
            sb.append(SqlTokenizer.formatValue(((LiteralNode) e).getValue(), null));
        } else if (e instanceof WildcardExpression) {
            TableReference t = ((WildcardExpression) e).getTable();
            sb.append(t == null ? "" : engine.quote(t.getAlias()) + ".").append('*');
        } else if (e instanceof ColumnExpression && ((ColumnExpression) e).getExpression() != null) {
            writeExpr(sb, ((ColumnExpression) e).getExpression());
        } else if (e instanceof ColumnExpression) {
            TableReference t = ((ColumnExpression) e).getTable();
            sb.append(t == null ? "" : engine.quote(t.getAlias()) + ".").append(engine.quote(((ColumnExpression) e).getName()));
        } else if (e instanceof NamedFunction) {
            NamedFunction f = (NamedFunction) e;
            sb.append(f.getQualifier() == null ? "" : f.getQualifier() + ".").append(f.getName()).append('(');
            writeList(sb, f.getArguments());
            sb.append(')');
        } else if (e instanceof BinaryExpression) {
            BinaryExpression b = (BinaryExpression) e;
            // The left operand is parenthesized only when it binds strictly weaker, the right one
            // when it binds weaker or equally. So (a - b) - c is written a - b - c, while a - (b -
            // c) keeps its parentheses because the right operand's strength 4 is not above 4.
            writeOperand(sb, b.getLeft(), strength(b.getLeft()) < strength(b));
            sb.append(' ').append(b.getSymbol()).append(' ');
            writeOperand(sb, b.getRight(), strength(b.getRight()) <= strength(b));
        } else if (e instanceof ExistsNode) {
            ExistsNode x = (ExistsNode) e;
            if (x.getExpression() != null) {
                writeExpr(sb, x.getExpression());
                sb.append(' ');
            }
            sb.append(x.getOperatorText()).append(" (");
            if (x.getQuery() != null)
                sb.append(renderer.render(x.getQuery()));
            else
                writeList(sb, x.getValues());
            sb.append(')');
        } else if (e instanceof ComparisonNode) {
            ComparisonNode c = (ComparisonNode) e;
            writeExpr(sb, c.getLeft());
            sb.append(' ').append(c.getOperatorText()).append(' ');
            writeExpr(sb, c.getRight());
        } else if (e instanceof BinaryNode) {
            BinaryNode b = (BinaryNode) e;
            // A null left operand is the unary form, such as NOT x, which writes only the operator
            // and the right side.
            if (b.getLeft() != null) {
                writeOperand(sb, b.getLeft(), strength(b.getLeft()) < strength(b));
                sb.append(' ');
            }
            sb.append(b.getOperator().name().toUpperCase()).append(' ');
            writeOperand(sb, b.getRight(), strength(b.getRight()) < strength(b));
        } else if (e instanceof WrappedQueryExpression) {
            sb.append('(').append(renderer.render(((WrappedQueryExpression) e).getQuery())).append(')');
        } else if (e instanceof ParameterReference) {
            ParameterReference n = (ParameterReference) e;
            // A named parameter is written by its name; an unnamed one is written as its value
            // formatted as a literal.
            sb.append(n.hasName() ? n.getName() : SqlTokenizer.formatValue(n.getValue(), null));
        } else {
            sb.append(e);
        }
    }

    // How tightly an operation binds, for parentheses: OR < AND < NOT, and + - || & < * / %.
    private static int strength(Object e) {
        // OR is 1, AND is 2 and other logical operators are 3; *, / and % are 5 and other binary
        // symbols are 4. Anything else is 9, so leaves and function calls are never parenthesized.
        if (e instanceof BinaryNode)
            return ((BinaryNode) e).getOperator() == LogicalOperator.Or ? 1 : ((BinaryNode) e).getOperator() == LogicalOperator.And ? 2 : 3;
        if (e instanceof BinaryExpression)
            return "*/%".contains(((BinaryExpression) e).getSymbol()) ? 5 : 4;
        return 9;
    }

    private void writeOperand(StringBuilder sb, Object e, boolean parenthesize) throws Exception {
        if (parenthesize)
            sb.append('(');
        // Query operands, such as the right side of a union, go through writeQuery so they get
        // their own ORDER BY and LIMIT inside the parentheses.
        if (e instanceof RecordSource)
            writeQuery(sb, (RecordSource) e);
        else
            writeExpr(sb, e);
        if (parenthesize)
            sb.append(')');
    }

    private void writeList(StringBuilder sb, List<?> items) throws Exception {
        for (int i = 0; i < items.size(); i++) {
            if (i > 0)
                sb.append(", ");
            writeExpr(sb, items.get(i));
        }
    }
}
