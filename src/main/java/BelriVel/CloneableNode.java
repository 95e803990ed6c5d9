package BelriVel;

/**
 * A node that copies itself.
 */
public interface CloneableNode {
    /**
     * The copy comes back as Object, so callers cast it.
     */
    Object clone();
}
