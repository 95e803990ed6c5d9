package BelriVel;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Logging scope of a worker thread, and the static log helpers of the engine. */
public class LogUtils implements AutoCloseable {
    private static final Logger LOGGER = Logger.getLogger("BelriVel");

    public static LogUtils open() {
        return new LogUtils();
    }

    @Override
    public void close() {
    }

    public static void log(Throwable t) {
        LOGGER.log(Level.FINE, t.toString(), t);
    }

    public static void logException(Throwable t) {
        log(t);
    }
}
