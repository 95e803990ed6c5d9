package BelriVel;
public class ParseException extends ExecuteException {
  public ElementNode element;
  public ParseException(String code, String message, ElementNode element) { super(code, message); this.element = element; }
  public String getDetail() { return ""; } }
