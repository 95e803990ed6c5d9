package BelriVel;

import java.util.function.Supplier;

/**
 * The log of the writes into a table of a target database, through the engine's logger (none when not logging).
 */
public class WriteLog {
    private final ExchangeLogger logger;

    public WriteLog(ExchangeLogger logger) {
        this.logger = logger;
    }

    /**
     * Neither level nor job is looked at: logging is on whenever a logger was given.
     */
    public boolean isEnabled(int level, JobInfo job) {
        return logger != null;
    }

    public void log(int level, String category, String message) {
        if (logger != null)
            logger.log(level, category, message);
    }

    public void log(int level, String category, Supplier<String> message) {
        // The supplier is called only when there is a logger, so the message costs nothing
        // otherwise.
        if (logger != null)
            logger.log(level, category, message.get());
    }

    public void log(int level, JobInfo job, String message) {
        // The category is the job's String.valueOf text, which is "null" for a null job.
        log(level, String.valueOf(job), message);
    }

    public void logLazy(int level, JobInfo job, Supplier<String> message) {
        log(level, String.valueOf(job), message);
    }

    public void logFormat(int level, JobInfo job, String format, Object arg) {
        log(level, job, ErrorMessageCatalog.format(format, arg));
    }
}
