package BelriVel;

/** Two conditions joined by AND or OR, or NOT of the right one. */
public interface LogicalExpression extends AndCondition {
    LogicalOperator getOperator();
}
