package BelriVel;

/**
 * The outcome of closing a cursor of a target database.
 */
public class CursorResult {
}
