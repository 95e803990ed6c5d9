package BelriVel;

/**
 * A node a visitor walks through.
 */
public interface VisitableNode {
    void accept(AstVisitor visitor) throws Exception;
}
