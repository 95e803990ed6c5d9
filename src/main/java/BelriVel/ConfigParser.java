package BelriVel;

import java.util.Hashtable;
import java.util.Map;

/** Reads the table scripts' metadata for the EWS operations: tables, columns, and which conditions a column takes. */
public class ConfigParser {

    public static TableDefinition3 findTable(ConnectionProperties2 connection, String table) throws Exception {
        throw new UnsupportedOperationException("ConfigParser.findTable: group R (spec section 7).");
    }

    public static TableDefinition3 resolveTable(ActionContext ctx, String table) throws ServiceException {
        throw new UnsupportedOperationException("ConfigParser.resolveTable: group R (spec section 7).");
    }

    public static ColumnInfo[] loadColumns(ActionContext ctx, String table) throws ServiceException {
        throw new UnsupportedOperationException("ConfigParser.loadColumns: group R (spec section 7).");
    }

    public static ColumnInfo[] resolve(ActionContext ctx, String table) throws ServiceException {
        return loadColumns(ctx, table);
    }

    public static ColumnInfo[] resolveColumns(ActionContext ctx, String table) throws ServiceException {
        return loadColumns(ctx, table);
    }

    public static void resolveColumn(ColumnExpression col, MatchResult match, TableDefinition3 table, String attr) throws ExecuteException {
        throw new UnsupportedOperationException("ConfigParser.resolveColumn: group R (spec section 7).");
    }

    public static boolean resolveComparison(ComparisonNode node, MatchResult left, MatchResult right, TableDefinition3 table,
            ComparisonOperator op, String attr) throws ExecuteException {
        throw new UnsupportedOperationException("ConfigParser.resolveComparison: group R (spec section 7).");
    }

    public static boolean isOperatorSupported(String operators, ComparisonOperator op) {
        throw new UnsupportedOperationException("ConfigParser.isOperatorSupported: group R (spec section 7).");
    }

    public static boolean allowsOperator(String operators, ComparisonOperator op) {
        return isOperatorSupported(operators, op);
    }

    public static boolean resolveFilter(ComparisonNode comparison, ResolvedParam key, ResolvedParam value, TableDefinition3 table,
            ComparisonOperator op, String attr) throws ServiceException {
        throw new UnsupportedOperationException("ConfigParser.resolveFilter: group R (spec section 1.6).");
    }

    public static ColumnInfo findColumn(String name, TableDefinition3 table) {
        return table.getColumn(name);
    }

    public static ActionContext buildConfig(ActionContext params) {
        return params;
    }

    public static void apply(RecordSet rs, ConnectionProperties2 connection) {
    }

    public static void map(Map fieldMap, ColumnInfo[] columns, String attr) {
        throw new UnsupportedOperationException("ConfigParser.map: group R (spec section 7).");
    }

    public static void mergeColumns(TableDefinition3 table, ColumnInfo[] columns, String attr) {
    }

    public static SourceRow lookupTable(ConnectionProperties2 connection, String table, boolean refresh) {
        return new SourceRow(new Hashtable());
    }

    public static String lookupValue(DataSource where, String column) {
        throw new UnsupportedOperationException("ConfigParser.lookupValue: group R (spec section 1.7).");
    }

    public static String lookupValue(String table, String column) {
        return null;
    }

    public static String operationName(Operation3 operation) {
        return operation.name();
    }

    public static String getProperty(ActionContext ctx, String name) {
        throw new UnsupportedOperationException("ConfigParser.getProperty: group R (spec section 7).");
    }

    public static boolean isRestricted(ActionContext ctx) {
        throw new UnsupportedOperationException("ConfigParser.isRestricted: group E (MultiOperationHandler).");
    }
}
