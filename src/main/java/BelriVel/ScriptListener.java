package BelriVel;

/**
 * Receives notifications about script events.
 */
public interface ScriptListener extends BaseStreamWriter {

    /**
     * Notifies of a logging event.
     * @param e event type
     * @param ec code
     * @param msg message text
     */
    public void logMessage(String e, int ec, String msg);

    /**
     * Notifies of a warning.
     * @param id warning id
     * @param msg warning message
     */
    public void notifyWarning(int id, String msg);

    /**
     * Notifies of an informational event.
     * @param id informational message id
     * @param msg message text
     */
    public void notifyInfo (int id, String msg);

    /**
     * Notifies of a code.
     * @param result code
     */
    public void notifyCode  (int result);

    /**
     * Notifies of data.
     * @param started first value
     * @param startOffset start offset
     * @param endOffset end offset
     * @param buffer data buffer
     */
    public void onData(int started, long startOffset, int endOffset, byte[] buffer);

    /**
     * Notifies of the end.
     * @param result end result
     */
    public void notifyEnd(int result);
}
