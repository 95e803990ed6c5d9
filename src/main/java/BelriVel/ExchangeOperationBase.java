package BelriVel;

/** The base of the EWS operations that read a table: the request builder and the table's definition. */
public class ExchangeOperationBase extends EwsRequestBuilder {
    /**
     * The definition of the table whose rows the operation reads.
     */
    protected TableSchema tableDefinition;
}
