package BelriVel;

/** Marks an object that dispatches the rows of a result queue. */
public interface Dispatcher {
}
