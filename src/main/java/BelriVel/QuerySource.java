package BelriVel;

/**
 * A table-valued function a query reads from: its name and arguments.
 */
public class QuerySource {
    private final String name;
    private final ExprList<DataSource> arguments;

    public QuerySource(String name, ExprList<DataSource> arguments) {
        this.name = name;
        this.arguments = arguments;
    }

    public String getName() {
        return name;
    }

    public ExprList<DataSource> getArguments() {
        return arguments;
    }
}
