package BelriVel;

import java.util.Vector;

/**
 * Statements run one after the other: execute runs them all and returns the result of the first, nextResult
 * each of the others in turn.
 */
public class MultiStatement extends BaseStatement {
    private final BaseStatement[] statements;
    private final Vector<Plan> results = new Vector<Plan>();

    public MultiStatement(EngineConnection connection, BaseStatement[] statements) {
        this.connection = connection;
        this.statements = statements;
    }

    @Override
    public void setParameters(java.util.List<NamedParam> parameters) {
        super.setParameters(parameters);
        // Every statement gets the same parameter list.
        for (BaseStatement s : statements)
            s.setParameters(parameters);
    }

    @Override
    public Plan execute() throws Exception {
        // Every statement runs before the first result is returned, and an exception from one ends
        // the run.
        results.clear();
        for (BaseStatement s : statements)
            results.add(s.execute());
        // With no statements, remove(0) throws.
        return results.remove(0);
    }

    @Override
    public Plan nextResult() {
        // null once every result has been taken.
        return results.isEmpty() ? null : results.remove(0);
    }
}
