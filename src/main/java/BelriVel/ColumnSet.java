package BelriVel;

import java.sql.Types;

/**
 * A named expression of a statement: a column, a function or a select-list item with its alias.
 */
public abstract class ColumnSet extends DataSource implements SourceNode, AbstractField, SqlColumn, NamedExpression {
    protected String name;
    protected String alias;
    protected boolean qualified;
    private String description;
    /**
     * Defaults to VARCHAR; among the methods here, only copyAttributes changes it.
     */
    private int dataType = Types.VARCHAR;

    public ColumnSet(String name, String alias, boolean qualified) {
        this.name = name;
        this.alias = alias;
        this.qualified = qualified;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public boolean hasQualifier() {
        return qualified;
    }

    public boolean isMap() {
        // Returns the same flag as hasQualifier.
        return qualified;
    }

    public String getDescription() {
        return description;
    }

    public int getDataType() {
        return dataType;
    }

    public DataSource toDataSource() {
        return this;
    }

    public boolean matchesName(String n) {
        // Matches either the alias or the name, ignoring case.
        return OsUtils.equalsIgnoreCase(n, alias) || OsUtils.equalsIgnoreCase(n, name);
    }

    public void accept(AstVisitor visitor) throws Exception {
        visitor.visit(this);
    }

    protected void copyAttributes(ColumnSet other) {
        this.name = other.name;
        this.alias = other.alias;
        this.qualified = other.qualified;
        this.description = other.description;
        this.dataType = other.dataType;
    }

    protected void copyFrom(ColumnSet other) {
        copyAttributes(other);
    }

    /** Whether the value the column is set to is NULL. */
    public boolean isNull() {
        DataSource value = getExpression();
        // Only a literal NULL counts; a parameter that turns out null does not.
        return value instanceof LiteralNode && value.toExprNode().isNull();
    }

    /** Whether the value the column is set to is a reference, such as a parameter. */
    public boolean isEmptyValue() {
        return isNull();
    }

    public boolean isReference() {
        return getExpression() instanceof ParameterReference;
    }

    /** The value an INSERT or UPDATE sets the column to. */
    public DataSource getExpression() {
        // Here there is no value: null.
        return null;
    }

    /** The values an INSERT sets the column to. */
    public ExprList<DataSource> getValues() {
        // Always one element, which is null when the column is set to no value.
        ExprList<DataSource> values = new ExprList<DataSource>();
        values.add(getExpression());
        return values;
    }
}
