package BelriVel;

/**
 * The base of parsed statements: the table a statement names, its columns and its condition.
 */
public abstract class RecordSource implements QueryScope, CloneableNode {
    protected String name;
    protected String fullName;
    protected String qualifiedName;
    protected String tableName;
    protected ParserContext parserContext;
    private ExprList<ColumnSet> columns = new ExprList<ColumnSet>();
    private ExpressionNode where;

    public RecordSource(ParserContext context) {
        this.parserContext = context;
    }

    public ParserContext getContext() {
        return parserContext;
    }

    public ParserContext getParserContext() {
        return parserContext;
    }

    public String getName() {
        return name;
    }

    /** The name of the table the statement names. */
    public String getTableName() {
        // Falls back to the statement's name when no table name is set.
        return tableName != null ? tableName : getName();
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    /**
     * The names of the columns the statement names.
     */
    public java.util.List<String> getNames() {
        java.util.List<String> names = new java.util.ArrayList<String>();
        for (Object c : getColumns())
            names.add(((ColumnSet) c).getName());
        return names;
    }

    public <T extends ColumnSet> ExprList<T> getColumns() {
        // Unchecked cast: the caller picks T, and a wrong choice fails only when an element is
        // used.
        return (ExprList<T>) columns;
    }

    /**
     * The columns the statement sets, with their values.
     */
    public ExprList getFields() {
        return null;
    }

    public void setColumns(ExprList<ColumnSet> columns) {
        this.columns = columns;
    }

    public void setColumns(NodeList<SelectColumn> columns) {
        // Copies into a new list, so later changes to the passed list do not reach this one.
        this.columns = new ExprList<ColumnSet>();
        this.columns.addAll(columns);
    }

    public ExpressionNode getWhere() {
        return where;
    }

    /** The root of the statement's filter: the condition of its WHERE. */
    public ExpressionNode getRoot() {
        return getWhere();
    }

    public void setWhere(ExpressionNode where) {
        this.where = where;
    }

    public void setWhere(FunctionNode where) {
        setWhere((ExpressionNode) where);
    }

    public void addWhere(ExpressionNode cond) {
        // Each condition is ANDed onto the one before. Adding c1 and then c2 gives c1 AND c2, and
        // the first is kept as it is.
        setWhere(where == null ? cond : new BinaryNode(where, Operator.And, cond));
    }

    public void addWhere(FunctionNode cond) {
        addWhere((ExpressionNode) cond);
    }

    /**
     * The table the statement acts on.
     */
    public Query getQuery() {
        // Builds a new Query on each call. Null when the statement has no name.
        return name == null ? null : Query.builder(tableName, null, name).build();
    }

    public void accept(AstVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    public void appendTo(AstVisitor visitor) throws Exception {
        accept(visitor);
    }

    public void validate(AstVisitor visitor) throws Exception {
        accept(visitor);
    }

    public void visit(AstVisitor visitor) throws Exception {
        accept(visitor);
    }

    public abstract Object clone();

    protected void copyFrom(RecordSource source) {
        this.name = source.name;
        this.fullName = source.fullName;
        this.qualifiedName = source.qualifiedName;
        this.tableName = source.tableName;
        this.parserContext = source.parserContext;
        // Columns and WHERE are cloned for the copy, while the parser context is shared with the
        // source.
        this.columns = source.columns == null ? null : (ExprList<ColumnSet>) source.columns.clone();
        this.where = source.where == null ? null : (ExpressionNode) source.where.clone();
    }

    /** The first table the statement names. */
    public Query getTable() {
        return getQuery();
    }

    /** The name of the first table the statement names. */
    public String getSourceTable() {
        Query q = getQuery();
        return q == null ? null : q.getName();
    }

    /** Makes the statement act on that table. */
    public void setTable(Query table) {
        name = table.getName();
        tableName = table.getTableName();
        // The qualified name is taken from the table's SQL text.
        qualifiedName = table.toSqlString();
    }

    /** The expressions the statement lists: its columns. */
    public ExprList<ColumnSet> getExpressions() {
        return columns;
    }

    /** The parameters of the statement, in the order they appear. */
    public ExprList<ParameterReference> getParameters() {
        // With no parser context, a fresh empty list is returned, and additions to it are not
        // kept.
        return parserContext == null ? new ExprList<ParameterReference>() : parserContext.getParameters();
    }

    /** Whether the statement names one plain table. */
    public boolean isSimple() {
        return true;
    }

    public ExpressionNode getDataSource() {
        return getWhere();
    }

    public ExpressionNode getCondition() {
        return getWhere();
    }

    public ExpressionNode getDefinition() {
        return getWhere();
    }

    /** The columns the statement names of that name. */
    public ExprList<ColumnSet> findColumns(String name, String type) {
        ExprList<ColumnSet> found = new ExprList<ColumnSet>();
        for (ColumnSet c : getColumns())
            if (c.getName().equalsIgnoreCase(name))
                found.add(c);
        return found;
    }
}
