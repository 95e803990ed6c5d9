package BelriVel;

/** Receives each row of a nested operation run through ActionContext.runOperation. */
public interface ParameterizedOperation {
    void processRow(RecordSet row) throws ProviderException;
}
