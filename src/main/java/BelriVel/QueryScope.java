package BelriVel;

/**
 * The statement an expression is parsed in.
 */
public interface QueryScope {
}
