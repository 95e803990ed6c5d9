package BelriVel;

import java.util.List;

/**
 * A statement of the engine, made by a {@link StatementFactory}: it runs its command and returns the Plan of its rows.
 */
public abstract class BaseStatement {
    protected List<NamedParam> parameters;

    public void setParameters(List<NamedParam> parameters) {
        this.parameters = parameters;
    }

    public abstract Plan execute() throws Exception;
}
