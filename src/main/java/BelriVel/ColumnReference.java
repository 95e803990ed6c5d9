package BelriVel;

/**
 * A column of a statement named with the table it belongs to, optionally with the value assigned to it.
 */
public class ColumnReference extends ColumnExpression {

    public ColumnReference(String table, String name, DataSource value) {
        super(table == null ? null : Query.ofAlias(table), name);
        setAssigned(value);
    }

    /**
     * The alias of the table the column is named with, or null.
     */
    public String getTableName() {
        return table == null ? null : table.getAlias();
    }

    @Override
    public Object clone() {
        ColumnReference copy = new ColumnReference(getTableName(), name, null);
        copy.copyFrom(this);
        return copy;
    }
}
