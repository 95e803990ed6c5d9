/*
 * Each row passes down a chain of default methods, from processRow to setParameters to
 * handleFolder to onItem to onResult, so an implementer overrides whichever step it needs; if none
 * is overridden, onResult throws.
 */
package BelriVel;

/** Receives each row of a nested operation run through ActionContext.runOperation. */
public interface ParameterizedOperation {
    default void processRow(RecordSet row) throws ProviderException {
        setParameters(row);
    }

    default void setParameters(RecordSet row) throws ProviderException {
        handleFolder(row);
    }

    default void handleFolder(RecordSet row) throws ProviderException {
        onItem(row);
    }

    default void onItem(RecordSet row) throws ProviderException {
        onResult(row);
    }

    default void onResult(RecordSet row) throws ProviderException {
        throw new OperationException("rsb:row", "No row method.");
    }
}
