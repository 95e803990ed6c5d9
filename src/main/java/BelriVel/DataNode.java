package BelriVel;

/**
 * A node of a data tree: its parent, the children it takes, and the value it starts with.
 */
public interface DataNode {

    DataSource getParent();

    boolean accepts(String name);

    boolean isContainer();

    ExprNode createDefaultValue();
}
