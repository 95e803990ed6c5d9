package BelriVel;

/**
 * A link of a chain of tables a query reads through: the table of this link and the link before it.
 */
public class ChildRuleSet {
    private final ChildRuleSet parent;
    private final Query settings;

    public ChildRuleSet(ChildRuleSet parent, Query settings) {
        this.parent = parent;
        this.settings = settings;
    }

    public ChildRuleSet getParent() {
        return parent;
    }

    public Query getSettings() {
        return settings;
    }
}
