package BelriVel;

/**
 * A token as the SQL tokenizer reads it.
 */
public class XmlNode extends Token {

    public XmlNode(String text, TokenType type, int position) {
        super(text, type, position);
    }
}
