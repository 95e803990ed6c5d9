package BelriVel;

/**
 * A named entry of a query: a name and its expression.
 */
public class ExprEntry {
    private final String name;
    private final DataSource value;

    public ExprEntry(String name, DataSource value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public DataSource getValue() {
        return value;
    }
}
