/*
 * Lets an implementation override only the members it needs: each text getter here falls back to
 * an empty string, and execute fails unless overridden.
 */
package BelriVel;

/** An operation that a script calls by name, such as an EWS request. */
public interface CommandInterface {
    /**
     * An implementation that never overrides this fails when called, with an OperationException
     * coded rsb:call, rather than silently doing nothing.
     */
    default void execute(ActionContext ctx) throws CodedException {
        throw new OperationException("rsb:call", "The operation has no execute method.");
    }

    /**
     * An empty string rather than null, so a caller gets text it can compare or concatenate
     * without a null check.
     */
    default String getDefaultVersion() {
        return "";
    }

    default String getLabel() {
        return "";
    }

    default String getSoapHeader() {
        return "";
    }

    default String getRequestSuffix() {
        return "";
    }

    default String getInitialValue() {
        return "";
    }

    default String getNamespace() {
        return "";
    }

    default String getDefaultTableName() {
        return "";
    }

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
