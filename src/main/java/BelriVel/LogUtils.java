package BelriVel;
public class LogUtils implements AutoCloseable { public static LogUtils open(){return new LogUtils();} public void close(){} public static void log(Throwable t){} }
