package BelriVel;

import java.util.ArrayList;

/**
 * The values of the parameters of a statement, in the order of its parameters.
 */
public class ParamList extends ArrayList<NamedParam> {
}
