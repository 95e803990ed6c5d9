package BelriVel;

/**
 * A statement kept as its text, not parsed.
 */
public class UnparsedNode extends SqlStatement {
    private final String sql;

    public UnparsedNode(String sql) {
        super(null);
        this.sql = sql;
    }

    public String getSql() {
        return sql;
    }

    @Override
    public Object clone() {
        return new UnparsedNode(sql);
    }
}
