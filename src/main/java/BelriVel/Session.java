package BelriVel;

/**
 * The session a set of table sources belongs to.
 */
public class Session {
}
