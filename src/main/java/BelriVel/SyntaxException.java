package BelriVel;

/** A script error of flow control; the same as ParseException under another name. */
public class SyntaxException extends ParseException {

    public SyntaxException(String code, String message, ElementNode element) {
        super(code, message, element);
    }
}
