package BelriVel;

/**
 * A token as the SQL tokenizer reads it.
 */
public class SqlToken extends Token {

    /**
     * Keeps the base token's text, type and start offset unchanged.
     */
    public SqlToken(String text, TokenType type, int position) {
        super(text, type, position);
    }
}
