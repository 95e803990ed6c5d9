package BelriVel;

/** A command being run, on the command stack of a context: the operation it runs. */
public class CommandFrame {
    /**
     * Set only at construction, since the frame has no setter.
     */
    private OperationInfo operation;

    public CommandFrame(OperationInfo operation) {
        this.operation = operation;
    }

    public OperationInfo getOperation() {
        return operation;
    }
}
