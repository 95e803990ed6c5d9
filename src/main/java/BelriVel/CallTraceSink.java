/*
 * Lets callers hand trace output to a sink: leveled log, warning and error messages, named values
 * and flags, function, call, entry, parameter and result records, raw and hex-formatted data, and
 * plain appended text. Every method returns nothing, so a sink reports nothing back to the caller,
 * and no order of calls is fixed by these declarations.
 */
package BelriVel;

/**
 * Receives log output.
 */
public interface CallTraceSink 
{
    void log(int level, String message);

    void logFunction(String name, int index, String line);

    void logEntry(String date, String funcName, String dtClass, long scale, String inLength, String line);

    void logWarning(int level, String message);

    void close(int handle);

    void logError(int level, String message);

    void logValue(String name, String value);

    void logMessage(int level, String message, String detail);

    void logFlags(String name, boolean[] flags);

    void logSecureValue(String parmName, String value);

    void logCall(String prefix, String hdbc, String funcName, String callbackParams, String result, boolean secure);

    void logData(byte[] data, String name, String type, String format, boolean[] flags);

	/**
	 * Appends the string to the output.
	 * @param s string to output.
	 */
    void append(String s);

    void logResult(int result);

    void logParameter(String name, int index, String value);

	void logHex(int numChars, long nPosition, int nLength, byte[] data);
}
