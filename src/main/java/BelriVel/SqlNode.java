package BelriVel;

/**
 * A node of a parsed statement.
 */
public interface SqlNode extends CloneableNode {
}
