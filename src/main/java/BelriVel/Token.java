package BelriVel;

/**
 * A token of SQL text: its text (unquoted for quoted identifiers and strings), its kind and its offset.
 */
public class Token {
    public static final Token LPAREN = new Token("(", TokenType.Operator, -1);
    public static final Token RPAREN = new Token(")", TokenType.Operator, -1);
    public static final Token LEFT_PAREN = LPAREN;
    public static final Token RIGHT_PAREN = RPAREN;

    public final String text;
    public final TokenType type;
    public final int position;

    public Token(String text, TokenType type, int position) {
        this.text = text;
        this.type = type;
        this.position = position;
    }

    /**
     * True for an unquoted word or an operator with this text, in any case.
     */
    public boolean matches(String s) {
        return (type == TokenType.Identifier || type == TokenType.Operator) && text != null && text.equalsIgnoreCase(s);
    }

    public boolean isKeyword(String s) {
        return matches(s);
    }

    public boolean is(String s) {
        return matches(s);
    }

    public boolean isEnd() {
        return type == TokenType.End;
    }

    public boolean isEmpty() {
        return isEnd();
    }

    @Override
    public String toString() {
        return text;
    }
}
