/*
 * Writes log entries to two optional targets: a remote sink, used only while RsbEngine.logTarget
 * is set, and a file logger created by open and detached by close. logErrorWithTrace turns an
 * exception into an error entry plus a debug entry holding the stack traces of it and its causes.
 * writeLog normalizes the script name, forwards the event to the sink, then maps the level name
 * onto a java.util.logging level.
 */
package BelriVel;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

public class ExchangeLogger {
    public static String PROVIDER_NAME = "Microsoft Exchange Data Provider";

    private Logger logger = null;

    private RemoteLogSink sink = null;

    ExchangeLogger(RemoteLogSink sink) {
        this.sink = sink;
    }


    public void logException(String scriptName, Exception ex) {
        logErrorWithTrace(scriptName, "", ex);
    }

    /**
     * @param scriptName the script the entry belongs to
     * @param message A message understandable by user
     * @param t Exception passed in
     */
    public void logErrorWithTrace(String scriptName, String message, Throwable t) {

        String m = "";
        String stackTrace;

        if (message != null)
            m = m + message + " \n";

        // An IgnoredException returns before anything is written, so neither the error nor its
        // trace is logged.
        if (t instanceof IgnoredException) {
            return;
        } else if (t instanceof ParseException) {
            ParseException pEx = (ParseException) t;
            // Parse errors add their detail on a new line after code and message; provider errors
            // give code and message; anything else is described by ExceptionUtils.
            m = m + pEx.getCode() + ": " + pEx.getMessage() + " \n" + pEx.getDetail();
        } else if (t instanceof ProviderException) {
            ProviderException ce = (ProviderException) t;
            m = m + ce.getCode() + ": " + ce.getMessage();
        } else {
            m = m + ExceptionUtils.describe(t);
        }

        writeLog(scriptName, "error", m);

        Throwable excep;
        stackTrace = ScriptUtils.stackTraceOf(t);
        excep = t;
        // Walks the whole cause chain, so an exception with two nested causes yields three traces
        // in one debug entry, each cause headed by "InnerException:" and its message.
        while (excep.getCause() != null) {
            excep = excep.getCause();
            stackTrace = stackTrace + System.getProperty("line.separator");
            stackTrace = stackTrace + "InnerException: " + excep.getMessage() + System.getProperty("line.separator");
            stackTrace = stackTrace + ScriptUtils.stackTraceOf(excep);
        }
        writeLog(scriptName, "debug", "StackTrace: " + stackTrace);
    }


    public void logMessage(String logLevel, String message) {
        writeLog("", logLevel, message);
    }
    

    public void writeLog(String scriptName, String logLevel, String message) {
        if (message != null && message.length() > 0) 
        {

            scriptName = ScriptUtils.toRelativePath(scriptName);
            // After backslashes become '/', a name starting with '/' gets a "~" prefix and any
            // other name lacking '~' gets "~/": "/a.rsb" and "a.rsb" both end as "~/a.rsb".
            scriptName = scriptName.replaceAll("\\\\", "/");
            if (scriptName.startsWith("/")) 
            {
                scriptName = "~" + scriptName;
            }
            if (!scriptName.startsWith("~")) 
            {
                scriptName = "~/" + scriptName;
            }
            if (sink != null && !StringUtil.isNullOrEmpty(RsbEngine.logTarget)) 
            {

                DataMap eventData = new DataMap();
                eventData.put("script", scriptName);
                eventData.put("type", logLevel);
                eventData.put("message", message);
                eventData.put("timestamp", currentTimestamp());
                eventData.put("skipjul", "true");
                if (this.sink != null) 
                {
                    this.sink.send(RsbEngine.logTarget, eventData, null);
                }
            }
            if (logger != null) 
            {

                // Level names match regardless of case: error maps to SEVERE, warning to WARNING,
                // info to INFO, debug to FINE, and verbose or any unknown name to FINER.
                if (ScriptUtils.equalsIgnoreCase(logLevel, "info")) 
                {
                    logger.info(message);
                } else if (ScriptUtils.equalsIgnoreCase(logLevel, "error")) 
                {
                    logger.severe(message);
                } else if (ScriptUtils.equalsIgnoreCase(logLevel, "warning")) 
                {
                    logger.warning(message);
                } else if (ScriptUtils.equalsIgnoreCase(logLevel, "debug")) 
                {
                    logger.fine(message);
                } else if (ScriptUtils.equalsIgnoreCase(logLevel, "verbose")) 
                {
                    logger.finer(message);
                } else {
                    logger.finer(message);
                }
            }

        }
    }

    public static String currentTimestamp() {
        DateFormatter formatter = new DateFormatter();
        return formatter.format("yyyy-MM-dd'T'HH:mm:ss.fff");
    }

    /**
     * Indexed by verbosity; index 0 repeats INFO, so log(0, ...) behaves like level 1.
     */
    private static final Level[] LEVELS = { Level.INFO, Level.INFO, Level.CONFIG, Level.FINE, Level.FINER, Level.FINEST };

    /**
     * Writes the log to the file, appending: at Verbosity 1 the entries of level info and up, each verbosity up to 5
     * adding a level (the debug entries come at 3, the verbose ones at 4).
     */
    public void open(String logfile, int verbosity) throws IOException {
        if (StringUtil.isNullOrEmpty(logfile))
            return;
        // The file is opened for appending, and each record is flushed at once as a line of
        // timestamp, [LEVEL] and message.
        StreamHandler file = new StreamHandler(new FileOutputStream(logfile, true), new Formatter() {
            public String format(LogRecord r) {
                return currentTimestamp() + " [" + r.getLevel() + "] " + r.getMessage() + System.lineSeparator();
            }
        }) {
            public synchronized void publish(LogRecord r) {
                super.publish(r);
                flush();
            }
        };
        file.setLevel(Level.ALL);
        // An anonymous logger with parent handlers turned off keeps these entries out of the root
        // logger's handlers.
        logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(file);
        // Verbosity is clamped to 1..5, so 0 acts as 1 (INFO) and 9 as 5 (FINEST). At 3 the level
        // is FINE, so debug entries are kept but verbose ones at FINER are dropped.
        logger.setLevel(LEVELS[Math.max(1, Math.min(5, verbosity))]);
    }

    /** Logs the message when the verbosity is at least that level (1 to 5). */
    public void log(int level, String category, String message) {
        // level indexes LEVELS directly, so it must be 0 to 5.
        if (logger != null)
            logger.log(LEVELS[level], "[" + category + "] " + message);
    }

    public void close() {
        // Closing the handlers releases the file, and clearing logger makes later writes skip file
        // output until open is called again.
        if (logger != null)
            for (java.util.logging.Handler h : logger.getHandlers())
                h.close();
        logger = null;
    }
}
