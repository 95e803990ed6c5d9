/*
 * Holds a statement with its parameter values and flags for execution. getParameters never returns
 * null, because both constructors store a list.
 */
package BelriVel;

import java.util.ArrayList;
import java.util.List;

/**
 * A statement to run, with the values of its parameters.
 */
public class ExecuteRequest {
    private final NativeQuery query;
    private final List<NamedParam> parameters;
    private final int flags;

    public ExecuteRequest(NativeQuery query, List<NamedParam> parameters, Object options, Object listener) {
        this.query = query;
        // A null list becomes an empty one. The options and listener arguments are not kept, and
        // flags is always 0 on this path.
        this.parameters = parameters == null ? new ArrayList<NamedParam>() : parameters;
        this.flags = 0;
    }

    /**
     * This path takes no parameters, and its flags are stored as given.
     */
    public ExecuteRequest(NativeQuery query, int flags) {
        this.query = query;
        this.parameters = new ArrayList<NamedParam>();
        this.flags = flags;
    }

    public NativeQuery getQuery() {
        return query;
    }

    public List<NamedParam> getParameters() {
        return parameters;
    }

    public int getFlags() {
        return flags;
    }
}
