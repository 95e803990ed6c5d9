package BelriVel;

/**
 * The arithmetic and string operators of expressions.
 */
public enum ArithmeticOperator {
    PLUS, MINUS, MULTIPLY, DIVIDE, MODULUS, CONCAT, BitwiseAND
}
