package BelriVel;

import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.WeakHashMap;

/** Reads the table scripts' metadata for the EWS operations: tables, columns, and which conditions a column takes. */
public class ColumnMapper {
    /**
     * Weak keys let an entry go once its connection is no longer referenced elsewhere; the map is
     * touched only inside the synchronized customTables.
     */
    private static final Map<EngineConnection, Vector<SourceRow>> customTables = new WeakHashMap<EngineConnection, Vector<SourceRow>>();
    public String value;

    /** The columns of the table of that name; null when there is no such table. */
    public static TableSchema findTable(EngineConnection connection, String table) throws Exception {
        ScriptTable t;
        // Any failure to get the table, not just a missing one, is reported as null.
        try {
            t = ScriptTable.get(connection, table);
        } catch (Exception e) {
            return null;
        }
        return new TableSchema(t.getColumns());
    }

    /** The columns of the table of that name, read with the connection of the context's resource "connection"; none without a name. */
    public static TableSchema resolveTable(ActionContext ctx, String table) throws ServiceException {
        // A null table name gives an empty schema rather than an error.
        if (table == null)
            return new TableSchema();
        try {
            return new TableSchema(ScriptTable.get((EngineConnection) ctx.getObject("connection"), table).getColumns());
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("ews:table", e.getMessage(), e);
        }
    }

    public static ColumnInfo[] loadColumns(ActionContext ctx, String table) throws ServiceException {
        return resolveTable(ctx, table).getColumns();
    }

    /** Puts the column of the table the column expression names into the match; an unknown column is an error. */
    public static void resolveColumn(ColumnExpression col, MatchResult match, TableSchema table, String attr) throws ExecuteException {
        // A null table is treated like an unknown column and raises the pushdown error.
        ColumnInfo info = table == null ? null : columnOf(col.getName(), table, attr);
        if (info == null)
            throw new ExecuteException("pushdown", "Unknown column [" + col.getName() + "].");
        match.columnInfo = info;
        match.name = info.getName();
    }

    /**
     * True for a column compared to a constant: the column goes into left, the constant's text into right.name. A
     * column on the right goes into right, and the comparison is not one of a column and a constant.
     */
    public static boolean resolveComparison(ComparisonNode node, MatchResult left, MatchResult right, TableSchema table,
            ComparisonOperator op, String attr) throws ExecuteException {
        // The column must be on the left; a constant compared to a column on its right is not
        // matched here.
        if (!isColumn(node.getLeft()))
            return false;
        resolveColumn((ColumnExpression) node.getLeft(), left, table, attr);
        // Column to column: both sides are resolved, so an unknown column still throws, but the
        // result is false.
        if (isColumn(node.getRight())) {
            resolveColumn((ColumnExpression) node.getRight(), right, table, attr);
            return false;
        }
        // right.name is null for NULL or a value that reads a column, and then the result is
        // false.
        right.name = node.getRight() == null ? null : constantText(node.getRight(), left.columnInfo);
        return right.name != null;
    }

    /** True when the comma list of operators holds the operator's symbol; <> stands for !=. */
    public static boolean isOperatorSupported(String operators, ComparisonOperator op) {
        // An operator without a symbol is never supported.
        String symbol = RestrictionXmlBuilder.getOperatorSymbol(op);
        if (operators == null || symbol == null)
            return false;
        for (String token : operators.split(",")) {
            String t = token.trim();
            // Tokens are trimmed and compared ignoring case; for example "=, <>" accepts both =
            // and !=.
            if (t.equalsIgnoreCase(symbol) || (t.equals("<>") && symbol.equals("!=")))
                return true;
        }
        return false;
    }

    public static boolean allowsOperator(String operators, ComparisonOperator op) {
        return isOperatorSupported(operators, op);
    }

    /**
     * True for a column of the table on the left compared to a value that reads no column: key gets the column and
     * its name, value.name the value's text (for IN, the values joined by ||).
     */
    public static boolean resolveFilter(ComparisonNode comparison, ResolvedParam key, ResolvedParam value, TableSchema table,
            ComparisonOperator op, String attr) throws ServiceException {
        // Unlike resolveComparison, an unknown column or a column not on the left gives false
        // rather than an error.
        if (table == null || !isColumn(comparison.getLeft()))
            return false;
        ColumnInfo column = columnOf(((ColumnExpression) comparison.getLeft()).getName(), table, attr);
        if (column == null)
            return false;
        String text;
        if (comparison instanceof ExistsNode) {
            ExprList<DataSource> values = ((ExistsNode) comparison).getValues();
            if (values == null || values.isEmpty())
                return false;
            StringBuilder joined = new StringBuilder();
            for (DataSource v : values) {
                String t = constantText(v, column);
                // Values holding || or surrounding spaces are refused, so no part of a value is
                // mistaken for the separator; IN ('a','b') gives "a||b".
                if (t == null || t.contains("||") || !t.equals(t.trim()))
                    return false;
                joined.append(joined.length() > 0 ? "||" : "").append(t);
            }
            text = joined.toString();
        } else {
            text = comparison.getRight() == null ? null : constantText(comparison.getRight(), column);
        }
        if (text == null)
            return false;
        // key.name is the column's own name even when it was matched through the attribute attr.
        key.name = column.getName();
        key.column = column;
        value.name = text;
        return true;
    }

    public static ColumnInfo findColumn(String name, TableSchema table) {
        return table.getColumn(name);
    }

    public static ActionContext buildConfig(ActionContext params) {
        return params;
    }

    public static void apply(RecordSet rs, EngineConnection connection) {
    }

    /** Puts, for each column that has the attribute, the attribute's value mapped to the column's name. */
    public static void map(Map fieldMap, ColumnInfo[] columns, String attr) {
        for (ColumnInfo c : columns) {
            String v = c.getAttribute(attr);
            // Empty values are skipped; when two columns share a value, the later column wins.
            if (v != null && v.length() > 0)
                fieldMap.put(v, c.getName());
        }
    }

    public static void mergeColumns(TableSchema table, ColumnInfo[] columns, String attr) {
    }

    /**
     * The custom folders of the connection's mailbox as tables, FolderListHandler's rows (tablename,
     * other:customfolderid, description, ...), read once a connection unless refreshed; none unless
     * ShowCustomFoldersAsTables.
     */
    public static synchronized Vector<SourceRow> customTables(EngineConnection connection, boolean refresh) throws ServiceException {
        // A refresh ignores the cached list and replaces it with a fresh read.
        Vector<SourceRow> tables = refresh ? null : customTables.get(connection);
        if (tables == null) {
            tables = new Vector<SourceRow>();
            for (RecordSet row : ScriptTable.runOperation(connection, new FolderListHandler())) {
                Hashtable attrs = new Hashtable();
                for (String name : row.getNames())
                    attrs.put(name.toLowerCase(), row.get(name));
                tables.add(new SourceRow(attrs));
            }
            // The list is cached even when empty, so an empty mailbox is not read again without a
            // refresh.
            customTables.put(connection, tables);
        }
        return tables;
    }

    /** The custom folder table of that name; a row without attributes when there is none. */
    public static SourceRow lookupTable(EngineConnection connection, String table, boolean refresh) throws ServiceException {
        // The name is matched ignoring case; a null table name throws NullPointerException.
        for (SourceRow t : customTables(connection, refresh))
            if (table.equalsIgnoreCase(t.getAttribute("tablename")))
                return t;
        // Never null, so callers read attributes without a null check and get none.
        return new SourceRow(new Hashtable());
    }

    /** The value of the first conjunct column = constant of the condition on that column; null when there is none. */
    public static String lookupValue(DataSource where, String column) {
        // Only AND is searched, left side first; a condition under OR or any other node gives no
        // value.
        if (where instanceof BinaryNode && ((BinaryNode) where).getOperator() == LogicalOperator.And) {
            String v = lookupValue(((BinaryNode) where).getLeft(), column);
            return v != null ? v : lookupValue(((BinaryNode) where).getRight(), column);
        }
        // Only =; an ExistsNode is a ComparisonNode too, and is excluded here.
        if (!(where instanceof ComparisonNode) || where instanceof ExistsNode || ((ComparisonNode) where).getOperator() != ComparisonOperator.EQUAL)
            return null;
        ComparisonNode c = (ComparisonNode) where;
        // The column may be on either side, as in Id = 5 or 5 = Id; a column compared to a column
        // gives null.
        if (isColumn(c.getLeft()) && ((ColumnExpression) c.getLeft()).getName().equalsIgnoreCase(column) && !isColumn(c.getRight()))
            return constantText(c.getRight(), null);
        if (isColumn(c.getRight()) && ((ColumnExpression) c.getRight()).getName().equalsIgnoreCase(column) && !isColumn(c.getLeft()))
            return constantText(c.getLeft(), null);
        return null;
    }

    public static String getValue(DataSource where, String column) {
        return lookupValue(where, column);
    }

    public static String getValue(ConditionNode where, String column) {
        return lookupValue((DataSource) where, column);
    }

    /** Adds the constants the condition compares the column to with = or IN, under AND, OR and NOT. */
    public static void collectValues(DataSource where, java.util.List<Object> values, String column) {
        // Both sides of every BinaryNode are searched, whatever its operator.
        if (where instanceof BinaryNode) {
            collectValues(((BinaryNode) where).getLeft(), values, column);
            collectValues(((BinaryNode) where).getRight(), values, column);
        } else if (where instanceof ExistsNode && isColumn(((ExistsNode) where).getExpression())
                && ((ColumnExpression) ((ExistsNode) where).getExpression()).getName().equalsIgnoreCase(column) && ((ExistsNode) where).getValues() != null) {
            for (DataSource v : ((ExistsNode) where).getValues())
                values.add(constantText(v, null));
        } else if (where instanceof ComparisonNode && lookupValue(where, column) != null) {
            values.add(lookupValue(where, column));
        }
    }

    public static String getFilterValue(DataSource where, String column) {
        return lookupValue(where, column);
    }

    /** The values the pages of one read of a table share. */
    public static java.util.Hashtable getState(ActionContext ctx) {
        return ((PageProvider) ctx.getObject("pageprovider")).getState();
    }

    public static Object getValue(java.util.Hashtable state, String name) {
        return state.get(name);
    }

    public static void setValue(java.util.Hashtable state, String name, Object value) {
        state.put(name, value);
    }

    /** The row of the table in its schema's list of tables (ServiceSchema); null when there is none. */
    public static SourceRow getTemplates(EngineConnection connection, String catalog, String schema, String table, boolean tables, boolean views)
            throws ServiceException {
        // The first row whose name matches the table, ignoring case, wins.
        for (SourceRow row : ServiceSchema.forService(schema).toArray())
            if (row.getName().equalsIgnoreCase(table))
                return row;
        return null;
    }

    /**
     * Like resolveTable, but wraps other failures under graph:table and has no case for a null
     * name.
     */
    public static TableSchema getTableDefinition(EngineConnection connection, String table) throws ServiceException {
        try {
            return new TableSchema(ScriptTable.get(connection, table).getColumns());
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException("graph:table", e.getMessage(), e);
        }
    }

    /** Puts the text of the constant into parser.value. */
    public static void parse(ValueExpression value, ColumnMapper parser) {
        parser.value = constantText(value, null);
    }

    public static String lookupValue(String table, String column) {
        return null;
    }

    public static String operationName(StatementKind operation) {
        return operation.name();
    }

    /** The property of the connection of the context's resource "connection"; null when unset. */
    public static String getProperty(ActionContext ctx, String name) {
        EngineConnection connection = (EngineConnection) ctx.getObject("connection");
        // Without a connection resource the property reads as null rather than failing.
        return connection == null ? null : connection.getProperty(name);
    }

    public static boolean isRestricted(ActionContext ctx) {
        // False unless the restricted param is set to true.
        return OsUtils.toBoolean(ctx.getParam("restricted"), false);
    }

    private static boolean isColumn(DataSource node) {
        // A column expression that carries an expression of its own is not a plain column.
        return node instanceof ColumnExpression && ((ColumnExpression) node).getExpression() == null;
    }

    // The column of that name, or whose attribute attr has that value when it has the attribute, in any case.
    private static ColumnInfo columnOf(String name, TableSchema table, String attr) {
        for (ColumnInfo c : table.getColumns()) {
            // With attr given, a column that has that attribute matches only by the attribute's
            // value, not by its name.
            String alias = attr == null || attr.length() == 0 ? null : c.getAttribute(attr);
            if (alias != null ? alias.equalsIgnoreCase(name) : c.getName().equalsIgnoreCase(name))
                return c;
        }
        return null;
    }

    /**
     * The text of a value that reads no column, null for NULL or one that reads a column. Booleans are true/false;
     * a time, or text compared to a datetime column (read in local time, as the engine compares them), is written
     * yyyy-MM-ddTHH:mm:ssZ in UTC; one with fractions of a second has no text, since that form drops them.
     */
    static String constantText(DataSource node, ColumnInfo column) {
        // The value is evaluated against an empty context, so one that reads a column fails and
        // gives null; the finally restores the caller's context even then.
        QueryContext previous = new QueryContext(null, new ColumnInfo[0], null).enter();
        ExprNode value;
        try {
            value = node.toExprNode();
        } catch (RuntimeException e) {
            return null;
        } finally {
            QueryContext.restore(previous);
        }
        Object o = value.getObject();
        if (o == null)
            return null;
        if (o instanceof Boolean)
            return ((Boolean) o) ? "true" : "false";
        Timestamp time = null;
        if (o instanceof Timestamp) {
            time = (Timestamp) o;
        } else if (o instanceof String && column != null && column.getSqlType() == Types.TIMESTAMP) {
            String s = ((String) o).trim();
            try {
                // A ten-character date-only text gets midnight appended; otherwise T becomes a
                // space and Z is dropped before parsing in local time.
                time = Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s.replace('T', ' ').replace("Z", ""));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        if (time == null)
            return value.getText(null);
        // Fractions of a second would be lost in the UTC form, so no text is given.
        if (time.getNanos() != 0)
            return null;
        // A new SimpleDateFormat each call, since the class is not thread-safe.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        return utc.format(time);
    }

    /** The file protection of the context: none is configured in this driver, so files are plain. */
    public static FileProtectionConfig getFileProtection(ActionContext context) {
        // A new, empty configuration on every call.
        return new FileProtectionConfig();
    }
}
