/*
 * Holds the state shared by parsed queries: parameter references, relations, the primary table and
 * its name, sort keys, limit and entries. The defaults here (empty lists, false, true, null) stand
 * until a subclass overrides them. getQuery and getName both reach the table through
 * getFirstTable. copyFrom shares this class's fields with the source instead of copying them.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed query: a SELECT, or the UNION of two queries.
 */
public abstract class QueryBody extends RecordSource implements SqlQuery, TableSource {
    protected ExprList<ParameterReference> references = new ExprList<ParameterReference>();
    protected NodeList<Relation> relations = new NodeList<Relation>();
    protected Query primaryTable;
    protected String primaryTableName;
    protected AbstractField dbName;
    protected AbstractField tableName;
    protected boolean escapeName;
    protected int relationType;
    protected NodeList<SortKey> sortKeys;
    private LimitExpression limit;
    private ExprList<ExprEntry> entries = new ExprList<ExprEntry>();

    public QueryBody(ParserContext context) {
        super(context);
    }

    public ExprList<ParameterReference> getReferences() {
        return references;
    }

    public NodeList<Relation> getRelations() {
        return relations;
    }

    /**
     * Decided by the runtime class, not by a flag, so only UnionQuery instances and their
     * subclasses count as unions.
     */
    public boolean isUnion() {
        return this instanceof UnionQuery;
    }

    /**
     * Returns a new empty list on each call and setSources stores nothing, so items added to the
     * returned list are lost unless a subclass overrides both.
     */
    public NodeList<SourceNode> getSources() {
        return new NodeList<SourceNode>();
    }

    public void setSources(NodeList<SourceNode> sources) {
    }

    public NodeList<AbstractField> getFields() {
        return new NodeList<AbstractField>();
    }

    public boolean isDistinct() {
        return false;
    }

    public void setDistinct(boolean distinct) {
    }

    public boolean isSelectAll() {
        return false;
    }

    public Query getFirstTable() {
        return primaryTable;
    }

    @Override
    public Query getQuery() {
        return getFirstTable();
    }

    @Override
    public String getName() {
        // Null when there is no first table, so a query without FROM has no name.
        Query t = getFirstTable();
        return t == null ? null : t.getName();
    }

    /**
     * Keeps primaryTableName in step with the table; passing null clears both.
     */
    public void setPrimaryTable(Query table) {
        primaryTable = table;
        primaryTableName = table == null ? null : table.getName();
    }

    public NodeList<JoinClause> getJoins() {
        return new NodeList<JoinClause>();
    }

    public NodeList<SortKey> getSortKeys() {
        return sortKeys;
    }

    public void setSortKeys(NodeList<SortKey> keys) {
        sortKeys = keys;
    }

    public LimitExpression getLimit() {
        return limit;
    }

    public void setLimit(LimitExpression limit) {
        this.limit = limit;
    }

    public ExprList<ExprEntry> getEntries() {
        return entries;
    }

    public void setEntries(ExprList<ExprEntry> entries) {
        this.entries = entries;
    }

    public ExprList<Filter> getFilters() {
        return new ExprList<Filter>();
    }

    /**
     * The table of an enclosing query this query refers to, or null.
     */
    public Query getCorrelatedQuery() {
        return null;
    }

    /**
     * The table of that alias or name the query reads from.
     */
    public Query findTable(String name) {
        return null;
    }

    /**
     * The select-list items of that name, of the table of that name when one is given.
     */
    @Override
    public ExprList<ColumnSet> findColumns(String name, String table) {
        // The table filter only applies to ColumnExpression items that have a table. For example,
        // with name "id" and table "t", an item named id that is not a ColumnExpression, or has no
        // table, matches whatever "t" is. With the default getSources the result is always empty.
        ExprList<ColumnSet> found = new ExprList<ColumnSet>();
        for (SourceNode s : getSources())
            if (s instanceof ColumnSet && ((ColumnSet) s).matchesName(name)
                    && (table == null || !(s instanceof ColumnExpression) || ((ColumnExpression) s).getTable() == null
                    || OsUtils.equalsIgnoreCase(table, ((ColumnExpression) s).getTable().getName())))
                found.add((ColumnSet) s);
        return found;
    }

    public Query getPrimaryTable() {
        return primaryTable;
    }

    public boolean isComplete() {
        return true;
    }

    public boolean isSimple() {
        return true;
    }

    @Override
    protected void copyFrom(RecordSource source) {
        super.copyFrom(source);
        // Throws ClassCastException when the source is not a QueryBody.
        QueryBody body = (QueryBody) source;
        // Plain assignments, so the copy and the source share these lists, the sort keys and the
        // limit. super.copyFrom does clone the columns and the where condition.
        this.references = body.references;
        this.relations = body.relations;
        this.primaryTable = body.primaryTable;
        this.primaryTableName = body.primaryTableName;
        this.dbName = body.dbName;
        this.tableName = body.tableName;
        this.escapeName = body.escapeName;
        this.relationType = body.relationType;
        this.sortKeys = body.sortKeys;
        this.limit = body.limit;
        this.entries = body.entries;
    }
}
