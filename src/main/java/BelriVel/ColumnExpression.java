package BelriVel;

/**
 * A column of a statement: a column of its tables, optionally qualified by a table, or a select-list item
 * that names the value of an expression.
 */
public class ColumnExpression extends ColumnSet {
    protected TableReference table;
    private DataSource value;

    public ColumnExpression(String name) {
        this(null, name);
    }

    public ColumnExpression(TableReference table, String name) {
        super(name, name, table != null);
        this.table = table;
    }

    public ColumnExpression(String name, DataSource value) {
        super(name, name, false);
        this.value = value;
    }

    protected void setAssigned(DataSource value) {
        this.value = value;
    }

    public TableReference getTable() {
        return table;
    }

    /**
     * The expression this item names, or null for a column of a table.
     */
    public DataSource getExpression() {
        return value;
    }

    public boolean matches(String n) {
        return OsUtils.equalsIgnoreCase(n, name);
    }

    public boolean isLiteral() {
        return value != null && value.isConstant();
    }

    @Override
    public ExprNode getValue() {
        if (value != null)
            return value.toExprNode();
        return QueryContext.current().getValue(table == null ? null : table.getAlias(), name);
    }

    @Override
    public boolean isConstant() {
        return value != null && value.isConstant();
    }

    @Override
    public void accept(AstVisitor visitor) throws Exception {
        visitor.visit(this);
        if (value instanceof ExpressionNode)
            ((ExpressionNode) value).accept(visitor);
    }

    protected void copyFrom(ColumnExpression other) {
        copyAttributes(other);
        this.table = other.table;
        this.value = other.value == null ? null : (DataSource) other.value.clone();
    }

    @Override
    public Object clone() {
        ColumnExpression copy = new ColumnExpression(table, name);
        copy.copyFrom(this);
        return copy;
    }
}
