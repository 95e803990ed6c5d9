package BelriVel;
public class SyntaxException extends ParseException { public SyntaxException(String c, String m, ElementNode e){super(c,m,e);} }
