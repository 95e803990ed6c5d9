package BelriVel;

/** Marks an operation that can be interrupted through an InterruptCallback. */
public interface Interruptible {
}
