package BelriVel;

/**
 * The base of the parse nodes that a result's columns come from.
 */
public abstract class RecordSource {
}
