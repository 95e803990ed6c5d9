/*
 * Evaluates a comparison for the current row by turning both operands into ExprNode values and
 * applying SQL rules. IS and IS NOT test for NULL themselves, and every other operator yields NULL
 * when either operand is NULL. Ordering goes through compare, which picks number, timestamp,
 * boolean or case-insensitive text order from the operand types. LIKE and NOT LIKE go through
 * like, which turns the pattern into a regular expression.
 */
package BelriVel;

import java.sql.Timestamp;
import java.util.regex.Pattern;

/**
 * A comparison of two values: =, <>, <, <=, >, >=, LIKE, IS.
 */
public class ComparisonNode extends ComparisonExpression {

    public ComparisonNode(DataSource left, ComparisonOperator operator, DataSource right) {
        super(left, operator, null, right, null);
    }

    public String getOperatorText() {
        // The array is indexed by ordinal, so its entries must stay in the same order as
        // ComparisonOperator; for example, BIGGER has ordinal 2 and gives ">".
        String[] texts = { "=", "<>", ">", ">=", "<", "<=", "LIKE", "NOT LIKE", "IN", "NOT IN", "IS", "IS NOT", "CONTAINS", "EXISTS", "NOT EXISTS" };
        return texts[operator.ordinal()];
    }

    @Override
    public ExprNode getValue() {
        ExprNode l = left.toExprNode();
        ExprNode r = right.toExprNode();
        // These two operators are handled before the NULL check because they give true or false
        // even for NULL. x IS NULL is true only when x is NULL, while x IS 5 needs x to be
        // non-null and equal to 5.
        switch (operator) {
        case IS:
            return truth(r.isNull() ? l.isNull() : !l.isNull() && compare(l, r) == 0);
        case IS_NOT:
            return truth(r.isNull() ? !l.isNull() : l.isNull() || compare(l, r) != 0);
        default:
        }
        // This follows SQL three-valued logic, so 5 = NULL is NULL rather than false.
        if (l.isNull() || r.isNull())
            return ExprNode.nullValue();
        switch (operator) {
        case EQUAL:
            return truth(compare(l, r) == 0);
        case NOT_EQUAL:
            return truth(compare(l, r) != 0);
        case BIGGER:
            return truth(compare(l, r) > 0);
        case BIGGER_EQUAL:
            return truth(compare(l, r) >= 0);
        case SMALLER:
            return truth(compare(l, r) < 0);
        case SMALLER_EQUAL:
            return truth(compare(l, r) <= 0);
        case LIKE:
            return truth(like(l.getText(""), r.getText("")));
        case NOT_LIKE:
            return truth(!like(l.getText(""), r.getText("")));
        case CONTAINS:
            return truth(l.getText("").toLowerCase().contains(r.getText("").toLowerCase()));
        // IN, NOT IN, EXISTS and NOT EXISTS reach this branch and are not evaluated by this node.
        default:
            throw new IllegalStateException(operator + " is not a comparison of two values.");
        }
    }

    static ExprNode truth(boolean b) {
        return b ? ExprNode.trueNode() : ExprNode.falseNode();
    }

    /**
     * Orders two values that are not NULL: as numbers when both are or read as such, as timestamps when
     * one is a date, as booleans when one is a boolean, else as text in any case.
     */
    public static int compare(ExprNode l, ExprNode r) {
        Object a = l.getObject(), b = r.getObject();
        if (a instanceof Number || b instanceof Number) {
            // If either side does not read as a number, the values fall through to text order. For
            // example, 10 against "9" compares 10.0 with 9.0 and gives a positive result, where
            // text order would put "10" first.
            Double x = number(l), y = number(r);
            if (x != null && y != null)
                return x.compareTo(y);
        } else if (a instanceof Timestamp || b instanceof Timestamp) {
            Timestamp x = timestamp(l), y = timestamp(r);
            if (x != null && y != null)
                return x.compareTo(y);
        } else if (a instanceof Boolean || b instanceof Boolean) {
            // This branch returns directly, without the text fallback.
            return l.toBoolean().compareTo(r.toBoolean());
        }
        return l.getText("").compareToIgnoreCase(r.getText(""));
    }

    private static Double number(ExprNode v) {
        if (v.getObject() instanceof Number)
            return ((Number) v.getObject()).doubleValue();
        try {
            // The text is trimmed first, so " 42 " reads as 42.0; text that does not parse gives
            // null.
            return Double.valueOf(v.getText("").trim());
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private static Timestamp timestamp(ExprNode v) {
        if (v.getObject() instanceof Timestamp)
            return (Timestamp) v.getObject();
        try {
            // Text that toTimestamp rejects with IllegalArgumentException gives null, which sends
            // compare on to text order.
            return SqlFunction.toTimestamp(v.getText(""));
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /**
     * SQL LIKE in any case: % for any text, _ for one character.
     */
    public static boolean like(String value, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray())
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        // matches() requires the whole value to fit the pattern, not just a part of it.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(value).matches();
    }

    @Override
    public Object clone() {
        // The copy is rebuilt as a ComparisonNode so that it keeps this evaluation, and a null
        // right operand stays null.
        return new ComparisonNode((DataSource) left.clone(), operator, right == null ? null : (DataSource) right.clone());
    }
}
