package BelriVel;

/**
 * A reader of the tokens of a statement.
 */
public interface ElementReader {
}
