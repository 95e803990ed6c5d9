package BelriVel;

/**
 * An item of a select list.
 */
public interface SourceNode {
    void accept(AstVisitor visitor) throws Exception;
}
