package BelriVel;

import java.util.ArrayList;

/**
 * A collection of nodes in a parser tree.
 */
public class NodeCollection
{
    private ArrayList<ParseNode> nodes = new ArrayList<ParseNode>();

    /**
     * Add a child node for a particular raw (non-resultant) parse node.
     *
     * @param nodeKind type of node to generate inside the parent node
     * @param parentId ID of the parent into which the child should enclose
     * @param sourceNode original node from parser tree which generates parent node
     */
    public void addChild(final int nodeKind, final int parentId, final ParseNode sourceNode) throws Exception {

        Check.isTrue(sourceNode != null);

        final NodeListener listener = sourceNode.getListener();
        final ParseNode newChild = sourceNode.createChild(nodeKind, this);
        newChild.setParentId(parentId);

        if (listener != null) {
            // The listener runs before the child is added, so it won't find the child in this
            // collection yet.
            listener.onChildCreated(sourceNode, newChild);
        }

        nodes.add(newChild);
    }

    /**
     * Checks whether more than one node in this collection is still open.
     *
     * @return whether more than one node is open
     */
    public boolean hasMultipleOpen() {
        // Closed nodes don't count; an empty collection or one with a single open node returns
        // false.
        int openCount = 0;
        for (final ParseNode node : nodes) {
            if (!node.isClosed()) {
                openCount++;
            }
        }
        return openCount > 1;
    }

    /**
     * Get a handle onto the underlying collection of nodes in this "collection".
     *
     * @return list of nodes
     */
    public ArrayList<ParseNode> getChildren() {
        // Returns the live list, not a copy; changes made through it change this collection.
        return nodes;
    }
}
