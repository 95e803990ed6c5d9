package BelriVel;

/**
 * Holds a node together with its child expressions.
 */
public final class ClauseBundle implements CloneableNode {

    private IntervalUnit node;

    private ExprNode[] children;

    
    public ClauseBundle(IntervalUnit node, ExprNode[] children) {
        this.node = node;
        this.children = children;    
    }
    
    
    public IntervalUnit getNode() {
        return this.node;
    }
    
    
    public ExprNode[] getChildren() {
        return this.children;
    }
    
    
    @Override
    public Object clone() {
        ExprNode[] children2 = new ExprNode[this.children.length];
        for (int i = 0; i < children2.length; i++) {
            children2[i] = (ExprNode) this.children[i].clone();
        }        
        
        return new ClauseBundle(this.node, children2); 
    }
}
