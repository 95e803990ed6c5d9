package BelriVel;

/**
 * The statement of DELETE: as UPDATE, with the input _op=delete.
 */
public class DeleteStatement extends UpdateExecStatement {

    @Override
    protected String getOperationName() {
        return "delete";
    }
}
