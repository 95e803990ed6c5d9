package BelriVel;

/** Base of tree nodes that can be cloned. */
public abstract class TreeNodeBase implements Cloneable {
}
