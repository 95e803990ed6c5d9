package BelriVel;

/** A column filter that also tells whether the server sorts by the column. */
public class FilterSpec extends ColumnFilter {
    public boolean supportsOrderBy;

    public FilterSpec(String operators) {
        super(operators);
    }

    public FilterSpec setSupportsOrderBy(boolean supportsOrderBy) {
        this.supportsOrderBy = supportsOrderBy;
        return this;
    }
}
