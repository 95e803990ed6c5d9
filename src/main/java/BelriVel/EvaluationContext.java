package BelriVel;

/**
 * The state of an evaluation a value is formatted for.
 */
public class EvaluationContext {
}
