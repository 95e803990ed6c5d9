package BelriVel;

/**
 * Statements run one after the other; the result is that of the last.
 */
public class MultiStatement extends BaseStatement {
    private final BaseStatement[] statements;

    public MultiStatement(ConnectionProperties2 connection, BaseStatement[] statements) {
        this.connection = connection;
        this.statements = statements;
    }

    @Override
    public void setParameters(java.util.List<NamedParam> parameters) {
        super.setParameters(parameters);
        for (BaseStatement s : statements)
            s.setParameters(parameters);
    }

    @Override
    public Plan execute() throws Exception {
        Plan last = null;
        for (BaseStatement s : statements) {
            if (last != null)
                last.close();
            last = s.execute();
        }
        return last;
    }
}
