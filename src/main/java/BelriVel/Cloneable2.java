package BelriVel;

/**
 * A node that copies itself.
 */
public interface Cloneable2 {
    Object clone();
}
