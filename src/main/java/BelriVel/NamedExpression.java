package BelriVel;

/** An expression of a statement that has a name, such as a column. */
public interface NamedExpression {
    String getName();
}
