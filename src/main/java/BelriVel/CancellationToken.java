package BelriVel;

/** A flag that a running call polls to learn that it has been cancelled. */
public class CancellationToken {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
