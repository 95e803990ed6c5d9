package BelriVel;

/**
 * The values of the parameters of a prepared query, in the order of its parameters.
 */
public class ParamList extends ExprList<NamedParam> {
}
