package BelriVel;
import java.util.concurrent.ThreadFactory; public class Threads { public static ThreadFactory factory = null; }
