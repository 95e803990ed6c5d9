package BelriVel;
public class BreakException extends ParseException { public BreakException(ElementNode e){super("rsb:break","rsb:break can only be used within an enum, call or select",e);} }
