package BelriVel;

/** A condition of a statement: a comparison, AND, OR, NOT or a subquery. */
public interface ConditionNode extends SqlCondition {
}
