package BelriVel;

/**
 * Mapping function that replaces a single source node with another (different) source node.
 */
public class SubstitutingMapper extends NodeMapper {

    private final FunctionNode original, replacement;

    /**
     * Create a mapper to substitute one node for another.
     *
     * @param original placeholder node
     * @param replacement new node
     */
    public SubstitutingMapper(final FunctionNode original, final FunctionNode replacement) {
        this.original = original;
        this.replacement = replacement;
    }

    @Override
    protected FunctionNode map(final FunctionNode node) throws Exception {
        // Matches by identity, not equals, so only that exact instance is replaced; every other
        // node is mapped as usual.
        if (node == original) {
            return replacement;
        } else {
            return super.map(node);
        }
    }

}
