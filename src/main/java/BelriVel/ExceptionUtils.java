package BelriVel;
public class ExceptionUtils extends ServiceException { public ExceptionUtils(String c,String m){super(c,m);}
  public static String describe(Throwable t){return null;} public static String getMessage(Throwable t){return null;} public static String toStackTrace(Throwable t){return null;} }
