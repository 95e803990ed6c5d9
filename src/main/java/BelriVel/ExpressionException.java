package BelriVel;
public class ExpressionException extends ServiceException { public ExpressionException(String m){super("rsb:expression",m);} }
