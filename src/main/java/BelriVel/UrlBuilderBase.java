package BelriVel;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Writes the parts of an OData request URL from a query: the select list, the $filter of a condition (in the
 * OData names of the columns, other:internalname) and the $expand of navigation properties.
 */
public abstract class UrlBuilderBase {
    protected TableSchema tableDefinition = new TableSchema();
    protected ExpandOptions expandOptions = new ExpandOptions();
    private boolean formatDates;
    private String dateFormat;
    private boolean expandable;
    protected String[] pathColumns = new String[0];

    /** The navigation properties to expand, each with the $filter of its items, if any, and whether it is nested. */
    public static class ExpandOptions {
        /**
         * The three lists are parallel: index i of each belongs to the same property. getExpand
         * reads filters at every index of names, so each name needs an entry there, even an empty
         * one.
         */
        public List<String> names = new ArrayList<String>();
        public List<StringBuilder> filters = new ArrayList<StringBuilder>();
        public List<Boolean> flags = new ArrayList<Boolean>();
    }

    public void initialize(ActionContext ctx) throws EngineException {
    }

    /** Reads the query and connection of the context. */
    public void setContext(ActionContext ctx) throws EngineException {
        initialize(ctx);
    }

    public void setFormatDates(boolean formatDates) {
        this.formatDates = formatDates;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    /** ExpandAll: the nested objects of an entity become columns, as they always do here. */
    public void addOption(String option) {
    }

    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public void setExpandMode(String expandMode) {
        addOption(expandMode);
    }

    /** The columns a query names that are parts of the request's path: their rows take the query's values. */
    public void setPropertyNames(String[] names) {
        pathColumns = names;
    }

    /** The value of $expand; null when nothing is expanded. */
    public String getExpand() {
        // Unless setExpandable(true) was called, nothing is expanded, even when names are listed.
        if (!expandable || expandOptions.names.isEmpty())
            return null;
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < expandOptions.names.size(); i++) {
            out.append(i > 0 ? "," : "").append(expandOptions.names.get(i));
            // Example: names [A, B] with filters ["x eq 1", ""] give "A($filter=x eq 1),B".
            if (expandOptions.filters.get(i).length() > 0)
                out.append("($filter=").append(expandOptions.filters.get(i)).append(')');
        }
        return out.toString();
    }

    /** The driver applies the whole WHERE to the rows, so a clause kept from the server needs nothing more. */
    protected void addClause(ClauseType clause, ComparisonExpression condition) {
    }

    /** Adds the column's top-level OData property to the comma list, once. */
    protected void appendColumn(ColumnInfo column, String name, StringBuilder url, List<String> skipList) throws EngineException {
        String path = column.getAttribute("other:internalname");
        // Only the first segment of the internal name is selected: "Body/Content" gives "Body", so
        // several columns of one property add it once.
        String property = path == null ? name : path.split("/")[0];
        // skipList holds lower-case names, so properties that differ only in case are added once.
        if (!skipList.contains(property.toLowerCase())) {
            skipList.add(property.toLowerCase());
            url.append(url.length() > 0 ? "," : "").append(property);
        }
    }

    protected FilterMode getFilterType(ComparisonExpression filter) {
        return FilterMode.PSEUDO;
    }

    /**
     * Appends pre and the OData filter of the condition (AND, OR, or a column compared to a constant) to the url;
     * NONE when it cannot be written, and nothing is appended.
     */
    protected FilterMode appendFilter(StringBuilder url, StringBuilder pre, DataSource expression, boolean not,
            Hashtable<String, String> boundParams, String table) throws EngineException {
        String text = null;
        // Not is left out here. Since it is not a comparison either, it gives NONE; negation
        // reaches this method only through the not flag.
        if (expression instanceof LogicalExpression && ((LogicalExpression) expression).getOperator() != LogicalOperator.Not) {
            LogicalExpression l = (LogicalExpression) expression;
            StringBuilder left = new StringBuilder(), right = new StringBuilder();
            // Each side is written into its own buffer first, so a side that cannot be written
            // leaves url untouched. The inner calls get an empty pre, so pre is written only once,
            // at the outer level.
            if (appendFilter(left, new StringBuilder(), l.getLeft(), false, boundParams, table) == FilterMode.NONE
                    || appendFilter(right, new StringBuilder(), l.getRight(), false, boundParams, table) == FilterMode.NONE)
                return FilterMode.NONE;
            text = "(" + left + (l.getOperator() == LogicalOperator.And ? " and " : " or ") + right + ")";
        } else if (expression instanceof ComparisonExpression && getFilterType((ComparisonExpression) expression) != FilterMode.NONE) {
            text = comparison((ComparisonExpression) expression);
        }
        if (text == null)
            return FilterMode.NONE;
        // The not covers the whole text: "not (a eq 1 and b eq 2)".
        url.append(pre).append(not ? "not " + text : text);
        return FilterMode.PSEUDO;
    }

    private String comparison(ComparisonExpression c) throws ServiceException {
        ColumnInfo column = c.getLeft() instanceof ColumnExpression ? tableDefinition.getColumn(((ColumnExpression) c.getLeft()).getName()) : null;
        String path = column == null ? null : column.getAttribute("other:internalname");
        // Only a column that has other:internalname, compared to something, is written; any other
        // comparison gives null and so NONE.
        if (path == null || c.getRight() == null)
            return null;
        String value = ColumnMapper.constantText(c.getRight(), column);
        // Timestamps are reformatted only when formatDates is set; otherwise their constant text
        // is used as it is.
        if (value != null && formatDates && column.getSqlType() == java.sql.Types.TIMESTAMP)
            value = DateFormatter.parse(value).format(dateFormat);
        // Only VARCHAR values are quoted, with their quotes doubled. The LIKE case below relies on
        // this quoting.
        if (value != null && column.getSqlType() == java.sql.Types.VARCHAR)
            value = "'" + value.replace("'", "''") + "'";
        // ops is indexed by operator ordinal, so the operators up to SMALLER_EQUAL must be the
        // first six constants, in this order. Any later operator is not written.
        String[] ops = { "eq", "ne", "gt", "ge", "lt", "le" };
        switch (c.getOperator()) {
        case IS:
        case IS_NOT:
            // IS and IS NOT are written only against a null constant; with a value they give null.
            return value != null ? null : path + (c.getOperator() == ComparisonOperator.IS ? " eq null" : " ne null");
        case LIKE:
            // Only a prefix match is written: a quoted value with one trailing % and no other % or
            // _. For example, 'ab%' gives startswith(path,'ab').
            return value == null || !value.matches("'[^%_]+%'") ? null : "startswith(" + path + "," + value.replace("%'", "'") + ")";
        default:
            int op = c.getOperator().ordinal();
            return value == null || op > ComparisonOperator.SMALLER_EQUAL.ordinal() ? null : path + " " + ops[op] + " " + value;
        }
    }
}
