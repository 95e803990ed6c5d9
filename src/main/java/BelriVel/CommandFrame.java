package BelriVel;

/** A command being run, on the command stack of a context: the operation it runs. */
public class CommandFrame {
    private Operation2 operation;

    public CommandFrame(Operation2 operation) {
        this.operation = operation;
    }

    public Operation2 getOperation() {
        return operation;
    }
}
