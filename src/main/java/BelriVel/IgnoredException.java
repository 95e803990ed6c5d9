package BelriVel;
public class IgnoredException extends ServiceException { public IgnoredException(String c,String m){super(c,m);} }
