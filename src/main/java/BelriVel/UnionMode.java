package BelriVel;

/**
 * How the parts of a compound query are combined: UNION or UNION ALL.
 */
public class UnionMode extends ParserContext {
    private final boolean all;

    public UnionMode(boolean all) {
        // all true is UNION ALL, false plain UNION.
        super(null);
        this.all = all;
    }

    public boolean isAll() {
        return all;
    }
}
