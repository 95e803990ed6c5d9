/*
 * Pairs an interval unit with an array of child expression nodes. Cloning copies each child deeply
 * but shares the unit.
 */
package BelriVel;

/**
 * Holds an interval unit together with its child expressions.
 */
public final class ClauseBundle implements CloneableNode {

    private IntervalUnit unit;

    private ExprNode[] children;

    
    public ClauseBundle(IntervalUnit unit, ExprNode[] children) {
        this.unit = unit;
        this.children = children;    
    }
    
    
    public IntervalUnit getUnit() {
        return this.unit;
    }
    
    
    public ExprNode[] getChildren() {
        return this.children;
    }
    
    
    @Override
    public Object clone() {
        // Each child is cloned, so edits to the copy's expressions don't reach the original; a
        // null child, or a null array, throws here.
        ExprNode[] children2 = new ExprNode[this.children.length];
        for (int i = 0; i < children2.length; i++) {
            children2[i] = (ExprNode) this.children[i].clone();
        }        
        
        return new ClauseBundle(this.unit, children2); 
    }
}
