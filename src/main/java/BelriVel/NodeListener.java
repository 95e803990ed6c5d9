package BelriVel;

/** Told when a parse node creates a child. */
public interface NodeListener {

    void onChildCreated(ParseNode source, ParseNode child);
}
