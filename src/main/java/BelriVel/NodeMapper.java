package BelriVel;

/**
 * Maps the nodes of a condition tree: a subclass replaces nodes, this base rebuilds the AND/OR/NOT nodes above them.
 */
public abstract class NodeMapper {

    protected FunctionNode map(FunctionNode node) throws Exception {
        if (!(node instanceof BinaryNode))
            return node;
        BinaryNode b = (BinaryNode) node;
        ExpressionNode left = b.getLeft() instanceof FunctionNode ? map((FunctionNode) b.getLeft()) : b.getLeft();
        ExpressionNode right = b.getRight() instanceof FunctionNode ? map((FunctionNode) b.getRight()) : b.getRight();
        return left == b.getLeft() && right == b.getRight() ? node : new BinaryNode(left, b.getOperator(), right);
    }
}
