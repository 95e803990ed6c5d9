package BelriVel;

/**
 * The kinds of SQL tokens.
 */
public enum TokenType {
    Identifier, QuotedIdentifier, String, Number, Parameter, Operator, End
}
