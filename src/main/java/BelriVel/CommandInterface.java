package BelriVel;

/** An operation that a script calls by name, such as an EWS request. */
public interface CommandInterface {
    void execute(ActionContext ctx) throws CodedException;

    default String getAlias() {
        return "";
    }
}
