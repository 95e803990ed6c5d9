package BelriVel;

import java.sql.Types;

/**
 * The type of an expression whose type is not known before it is evaluated.
 */
public class ExpressionType extends ExprNode {
    private static final ExpressionType DEFAULT = new ExpressionType();

    private ExpressionType() {
        super(Types.OTHER, null, null);
    }

    public static ExpressionType defaultType() {
        return DEFAULT;
    }
}
