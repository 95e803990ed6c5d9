package BelriVel;

import java.util.Vector;

/**
 * Provides logging information for actions.
 */
public class LoggingSettings extends LogBase implements DataListener, LogSupport {
    public String logPrefix = "";
    public String logTitle = "";
    public String logCategory = "";
    public String logPath = "";
    public String logHeader = "";

    public String logFooter = "";

    public String logDirectory = "";

    public String logName = "";

    /** An identifier for the log file.  */
    public String logIdentifier = "";

    private String logStatusText = "";

    /** The transaction id written for the TransactionId token. */
    public String transactionId = "";

    private Vector logEntries = new Vector();

    private byte[] requestBytes = EMPTY_BYTES;

    public byte[] logBytes = EMPTY_BYTES;

    public String logTag = "";

    /** Whether the format has been set */
    private boolean timeCFormatSet = true;

    private boolean logEnabled = true;

    public String logMode = "";

    /** The module for logging to files */
    protected FileLogger fileLogger = null;

    private byte[] responseBytes = EMPTY_BYTES;

    private String logLineFormat = "";

    private String logBodyFormat = "";

    private String logTimeFormat = "";

    private X12EdiSettings settings = new X12EdiSettings();

    private String logAlias = "";

    protected String timeCFormatSetting = "";

    protected byte[] logPayload = EMPTY_BYTES;

    /** The listener for codes and payloads. */
    private StatusListener statusListener = null;

    /** The listener for messages, records and details. */
    private DataListener dataListener = null;

    /** Holds the bytes, the log level and the verification settings */
    private SessionHelper sessionHelper = null;

    /** The format (default) for the Time field */
    private String timeCFormat = "yyyyMMddHHmmss";

    private String timeCQualifier = "";

    private boolean contentTypeInPayload = false;

    /** When true, then encryption is enforced */
    private boolean requireEncryption = false;

    /** When true, then signature is enforced */
    private boolean requireSignature = false;

    /** Set when a record has been logged */
    private boolean recordLogged = false;

    /** Set when a detail has been logged */
    private boolean detailLogged = false;

    /** The name of the option to log everything */
    private static String allOption = "all";
    /** The name of the option to log status messages */
    private static String statusOption = "status";
    /** The name of the option to log errors */
    private static String errorsOption = "errors";
    /** The name of the option to log request data */
    private static String requestOption = "request";
    /** The name of the option to log payload files */
    private static String payloadOption = "payload";
    /** The name of the option to log receipt files */
    private static String receiptOption = "receipt";

    /** The user-configured set of options to log, if option allOption is specified then everything is logged  */
    private String logOptions = statusOption + "," + errorsOption;

    /**
     * Creates new logging settings.
     * @param listener         The listener for status information.
     * @param logListener      Passed to the base class and the session helper.
     */
    public LoggingSettings(Object listener, Object logListener) {
        super(logListener);

        // The listener may implement both interfaces, one, or neither; calls for a missing
        // listener are dropped.
        if (listener instanceof StatusListener) {
            this.statusListener = (StatusListener) listener;
        }

        if (listener instanceof DataListener) {
            this.dataListener = (DataListener) listener;
        }

        this.fileLogger = new FileLogger(this);
        this.sessionHelper = new SessionHelper(this, logListener);
    }

    /**
     * Gets the list of options to log.
     */
    public String getLogOptions() {
        return logOptions;
    }

    /**
     * Sets the list of options to log.
     */
    public void setLogOptions(String value) {
        logOptions = value;
    }

    /**
     * Gets whether the specified option should be logged.
     * @param value The option name to check
     */
    protected boolean isLogOptionSet(String value) {
        // Matching is by substring, not by list item: any text containing "all" turns every option
        // on, and "statusx" counts as "status".
        if (logOptions.indexOf(allOption) != -1) {
            return true;
        }

        return (logOptions.indexOf(value) != -1);
    }

    /**
     * Sets the template for the log folder.
     * @param value The new folder to use.
     */
    public void setLogDirectoryTemplate(String value)
            throws SettingException {
        fileLogger.setDirectoryTemplate(value);
    }

    /**
     * Sets the folder for log files.
     */
    public void setLogDirectory(String value)
            throws SettingException {
        // Only stores the folder; the file logger's template is set through
        // setLogDirectoryTemplate.
        this.logDirectory = value;
    }

    /** Sets the path for the log file. */
    public void setLogPath(String value) {
        this.logPath = value;
    }

    /**
     * Checks whether encryption is required.
     * @return    True if encryption is required.
     */
    public boolean isRequireEncryption() {
        return this.requireEncryption;
    }

    /**
     * Sets whether encryption is required.
     * @param value  True if encryption is required, and false otherwise.
     */
    public void setRequireEncryption(boolean value) {
        this.requireEncryption = value;
    }

    /**
     * Checks whether signature is required.
     * @return    True if a signature is required, or false otherwise.
     */
    public boolean isRequireSignature() {
        return this.requireSignature;
    }

    /**
     * Sets whether signature is required.
     * @param value  True if a signature is required, and false otherwise.
     */
    public void setRequireSignature(boolean value) {
        this.requireSignature = value;
    }


    /**
     * Sets the bytes to consider during the execution.
     * @param value  The bytes to consider.
     */
    public void setBytes(byte[] value) {
        sessionHelper.setBytes(value);
    }

    /**
     * Sets the source bytes to consider during the execution.
     * @param value  The bytes to consider.
     */
    public void setBytesFromSource(byte[] value) {
        sessionHelper.setSourceBytes(value);
    }

    /**
     * Sets the time format setting.
     * @param value    The format to use.
     */
    public void setTimeCFormat(String value) {
        // The TimeCFormat setting in processSetting assigns the format without touching this flag.
        timeCFormatSet = true;
        timeCFormat = value;
    }

    /**
     * Sets a user-defined ID for the Log file name
     * @param value  The ID to use within a log file name
     */
    public void setLogIdentifier(String value) {
        logIdentifier = value;
    }

    /** Sets the transaction id. */
    public void setLogSuffix(String value) {
        // The value is written wherever the TransactionId token appears.
        this.transactionId = value;
    }

    /**
     * Gets the name of the current log file.
     */
    public String getLogFilename() {
        return fileLogger.getFileNamePattern();
    }

    /**
     * Sets the name of the log file.
     */
    public void setLogFilename(String value) {
        fileLogger.setFileNamePattern(value);
    }

    /**
     * Gets the logging level.
     */
    @Override
    public int getLogLevel() {
        // The log level is held by the session helper, not by this class.
        return sessionHelper.getLogLevel();
    }

    /**
     * Sets the logging level.
     */
    @Override
    public void setLogLevel(int value) {
        sessionHelper.setLogLevel(value);
    }


    /**
     * Formats the value of the specified logging token.
     *
     * @param builder The builder to append results.
     * @param tok     The token to format.
     * @return true If successful, and false otherwise.
     */
    @Override
    public boolean formatToken(StringBuffer builder, String tok) {
        // The token name is matched ignoring case; returning false leaves any other token to the
        // caller.
        if (tok.equalsIgnoreCase("TransactionId")) {
            builder.append(transactionId);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gets or sets the named setting; other names are passed to the base class.
     *
     * @param input The input token.
     */
    @Override
    protected String processSetting(SettingRequest input)
            throws SettingException {
        // A query returns the current value; a set falls through and returns an empty string.
        // Unknown names go to the base class.
        if (input.is("TimeCFormat")) {
            if (input.isQuery()) {
                return timeCFormat;
            }
            timeCFormat = input.getValue();
        } else if (input.is("TimeCQualifier")) {
            if (input.isQuery()) {
                return timeCQualifier;
            }
            timeCQualifier = input.getValue();
        } else if (input.is("LogFilename")) {
            if (input.isQuery()) {
                return getLogFilename();
            }
            setLogFilename(input.getValue());
        } else if (input.is("ContentTypeInPayload")) {
            if (input.isQuery()) {
                return "" + contentTypeInPayload;
            }
            contentTypeInPayload = input.getBoolean();
        } else if (input.is("VerifyHeaders")) {
            if (input.isQuery()) {
                return "" + sessionHelper.isVerifyHeaders();
            }
            sessionHelper.setVerifyHeaders(input.getBoolean());
        } else if (input.is("ValidatePGPParams")) {
            if (input.isQuery()) {
                return "" + sessionHelper.isValidatePGPParams();
            }
            sessionHelper.setValidatePGPParams(input.getBoolean());
        } else if (input.is("LogLevel")) {
            if (input.isQuery()) {
                return "" + getLogLevel();
            }
            setLogLevel(input.getInt());
        } else if (input.is("RequireEncryption")) {
            if (input.isQuery()) {
                return "" + isRequireEncryption();
            }
            setRequireEncryption(input.getBoolean());
        } else if (input.is("LogOptions")) {
            if (input.isQuery()) {
                return getLogOptions();
            }
            // Lowercased here to match the lowercase option names; setLogOptions called directly
            // does not lowercase.
            setLogOptions(input.getText().toLowerCase());
        } else if (input.is("RequireSignature")) {
            if (input.isQuery()) {
                return "" + isRequireSignature();
            }
            setRequireSignature(input.getBoolean());
        } else {
            return super.processSetting(input);
        }

        return "";
    }


    /**
     * Sends the message to the data listener and writes it to the log file.
     * @param str  The message to send.
     */
    @Override
    public void logMessage(String str) {
        if (dataListener != null) {
            dataListener.logMessage(str);
        }

        // The listener always receives the message, but the .log file gets it only when status or
        // all is among the options.
        if (isLogOptionSet(statusOption)) {
            fileLogger.writeText(".log", str + Bytes.LINE_END);
        }
    }

    /**
     * Sends the entry to the data listener.
     * @param category  The category for the message.
     * @param name  The message name.
     * @param comment  The message comment (free-form text).
     * @param arguments  The message arguments.
     */
    @Override
    public void logEntry(String category, String name, String comment, String[] arguments) {
        if (dataListener != null) {
            dataListener.logEntry(category, name, comment, arguments);
        }
    }

    /**
     * Sends a record to the data listener.
     */
    @Override
    public void logRecord(String arg1, String arg2, String arg3) {
        if (dataListener != null) {
            dataListener.logRecord(arg1, arg2, arg3);
        }

        // Marked as logged even when there is no data listener.
        this.recordLogged = true;
    }

    /**
     * Sends a detail to the data listener.
     */
    @Override
    public void logDetail(String arg1, String arg2, String arg3, String arg4) {
        if (dataListener != null) {
            dataListener.logDetail(arg1, arg2, arg3, arg4);
        }

        this.detailLogged = true;
    }

    /**
     * Sends a status to the data listener.
     */
    @Override
    public void logStatus(String arg1, String arg2, int arg3) {
        if (dataListener != null) {
            dataListener.logStatus(arg1, arg2, arg3);
        }
    }

    /**
     * Sends flags to the data listener.
     */
    @Override
    public void logFlags(long structNumber, int startNum, int endNum, boolean[] contextFlags) {
        if (dataListener != null) {
            dataListener.logFlags(structNumber, startNum, endNum, contextFlags);
        }
    }

    /**
     * Log a code and message.
     * @param code  The code to log.
     * @param message  The message for the code.
     */
    @Override
    public void logCode(int code, String message) {
        // Codes and bytes go to the status listener; messages, entries, records, details, statuses
        // and flags go to the data listener.
        if (statusListener != null) {
            statusListener.logCode(code, message);
        }
    }

    /**
     * Sends bytes to the status listener.
     * @param binaryKey  An identifying key for the payload.
     * @param bytes      The payload to write.
     */
    @Override
    public void logBytes(String binaryKey, byte[] bytes) {
        if (statusListener != null) {
            statusListener.logBytes(binaryKey, bytes);
        }
    }
}
