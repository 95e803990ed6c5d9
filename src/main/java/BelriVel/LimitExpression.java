/*
 * Holds a statement's LIMIT row count and OFFSET as unchanging ints.
 */
package BelriVel;

/**
 * LIMIT n [OFFSET m] of a statement.
 */
public class LimitExpression implements CloneableNode {
    private final int rowCount;
    private final int offset;

    public LimitExpression(int rowCount, int offset) {
        this.rowCount = rowCount;
        this.offset = offset;
    }

    public int getRowCount() {
        return rowCount;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * Both fields are final, so a clone may share this instance.
     */
    public Object clone() {
        return this;
    }
}
