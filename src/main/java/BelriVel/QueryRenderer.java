package BelriVel;

/**
 * Turns a parsed query back into SQL text.
 */
public abstract class QueryRenderer {

    public abstract String render(QueryBody query) throws Exception;
}
