package BelriVel;

/**
 * A column declared with its type: in CREATE TABLE and ALTER TABLE ADD, or as a typed NULL in a query.
 */
public class ColumnDefinition extends ColumnExpression {
    private final String type;

    public ColumnDefinition(String name, String type) {
        super(name);
        this.type = type;
    }

    public String getDeclaredType() {
        return type;
    }
}
