package BelriVel;

/** The parameters of a prepared query. */
public class ParamList extends ExprList<NubReference> {
}
