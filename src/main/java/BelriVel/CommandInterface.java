package BelriVel;

/** An operation that a script calls by name, such as an EWS request. */
public interface CommandInterface {
    void execute(ActionContext ctx) throws CodedException;

    default String getAlias() {
        return "";
    }

    default String getOperationName() {
        return "";
    }

    default String getCommandText() {
        return "";
    }

    default String getSourceName() {
        return "";
    }

    default String getDefaultValue() {
        return "";
    }

    default String getDescription() {
        return "";
    }

    default String getVersionSuffix() {
        return "";
    }

    default String getHelp() {
        return "";
    }

    default String getCommandName() {
        return "";
    }
}
