package BelriVel;

/** The comparisons a column of the Graph schema takes in a server-side filter: its operators, a comma list such as "=, >=, LIKE". */
public class ColumnFilter {
    public String operators;

    public ColumnFilter(String operators) {
        this.operators = operators;
    }
}
