package BelriVel;

/**
 * The statement of a UNION of queries.
 */
public class UnionStatement extends SelectBuilder {
}
