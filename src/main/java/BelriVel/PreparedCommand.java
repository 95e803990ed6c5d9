package BelriVel;

import java.sql.PreparedStatement;

/**
 * A statement prepared on a target database, run once per set of parameter values.
 */
public class PreparedCommand extends SqlStatement implements AutoCloseable {
    protected final PreparedStatement statement;

    public PreparedCommand(String sql, PreparedStatement statement) {
        super(null);
        this.name = sql;
        this.statement = statement;
    }

    public PreparedStatement getStatement() {
        return statement;
    }

    @Override
    public void close() throws Exception {
        statement.close();
    }

    @Override
    public Object clone() {
        return this;
    }
}
