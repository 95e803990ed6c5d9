package BelriVel;

/** A node of a parser tree: its kind, the id of its parent, whether it is closed, and the listener of its children. */
public class ParseNode {
    private final int kind;
    private final NodeListener listener;
    private int parentId;
    private boolean closed;

    public ParseNode(int kind, NodeListener listener) {
        this.kind = kind;
        this.listener = listener;
    }

    public int getKind() {
        return kind;
    }

    public NodeListener getListener() {
        return listener;
    }

    /**
     * A new open node of the kind, with the same listener, for the collection.
     */
    public ParseNode createChild(int kind, NodeCollection collection) {
        return new ParseNode(kind, listener);
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
