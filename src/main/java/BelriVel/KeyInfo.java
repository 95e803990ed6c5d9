package BelriVel;

/**
 * A key of a table of a target database.
 */
public class KeyInfo {
}
