package BelriVel;
import java.util.Map; public class QueueUtils { public static void signal(Object lock){} public static void await(Object lock, long ms){} public static Thread currentThread(){return Thread.currentThread();} public static Object getValue(Map m, String k){return null;} }
