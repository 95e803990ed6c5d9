package BelriVel;

/** An error in a script, raised at the keyword element where it occurred. */
public class ParseException extends ExecuteException {
    public ElementNode element;

    public ParseException(String code, String message, ElementNode element) {
        super(code, message);
        this.element = element;
    }

    /**
     * Where the error occurred: "line N: qname" of the element, or "" without one.
     */
    public String getDetail() {
        if (element == null) {
            return "";
        }
        return "line " + element.line + ": " + element.getElementName();
    }
}
