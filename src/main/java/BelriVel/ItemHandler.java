package BelriVel;

/** A handler MultiOperationHandler passes each item of an operation through. */
public interface ItemHandler {
    void init(ActionContext ctx) throws OperationException;

    void beginItem(RecordSet item) throws OperationException;

    boolean shouldProcess() throws OperationException;

    void processItem(RecordSet item) throws OperationException;

    boolean consumedItem();

    boolean stopsChain();

    void complete(ActionContext ctx) throws OperationException;
}
