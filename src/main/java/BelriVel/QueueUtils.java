package BelriVel;

import java.util.Map;

/** Static helpers for waiting on and signalling a monitor, used by the result queues. */
public class QueueUtils {

    public static void signal(Object lock) {
        lock.notifyAll();
    }

    public static void await(Object lock, long ms) {
        try {
            lock.wait(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static Thread currentThread() {
        return Thread.currentThread();
    }

    public static Object getValue(Map m, String k) {
        return m.get(k);
    }
}
