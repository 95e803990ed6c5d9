package BelriVel;

/** A condition a pushdown visitor does not know. */
public interface OtherExpression {
}
