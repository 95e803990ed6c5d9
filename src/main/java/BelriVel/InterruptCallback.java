package BelriVel;

/** Told when an interruptible operation starts and ends, so that it can be interrupted in between. */
public interface InterruptCallback {
    void enter(Interruptible i);

    void exit(Interruptible i);
}
