package BelriVel;

/**
 * Receives text, data and event notifications from a writer.
 */
public interface TextWriterListener extends BaseEventSink {

    /**
     * Writes text at a position.
     * @param position position
     * @param name text
     */
    public void writeTextAt(int position, String name);

    /**
     * Writes named text.
     * @param channel name
     * @param type type
     * @param name text
     */
    public void writeNamedText(String channel, int type, String name);

    /**
     * Writes an information event.
     * @param position event type
     * @param info event data
     */
    public void writeInfo(int position, String info);

    /**
     * Writes a warning event.
     * @param position event subtype
     * @param warning warning contents
     */
    public void writeWarning(int position, String warning);

    /**
     * Writes a name.
     * @param key name
     */
    public void writeName(String key);

    /**
     * Writes a byte buffer.
     * @param name item name
     * @param buffer data buffer
     * @param binary flag
     */
    public void writeBytes(String name, byte[] buffer, boolean binary);

    /**
     * Writes a byte buffer with flags.
     * @param name item name
     * @param type data type
     * @param buffer data buffer
     * @param output flags
     */
    public void writeBinaryWithFlags(String name, String type, byte[] buffer, boolean[] output);

    /**
     * Writes a value.
     * @param line text line
     */
    public void writeValue(String line);

    /**
     * Writes a typed byte buffer with flags.
     * @param name item name
     * @param type data type
     * @param buffer data buffer
     * @param output flags
     */
    public void writeBinaryTyped(String name, String type, byte[] buffer, boolean[] output);

    /**
     * Writes a typed byte buffer.
     * @param name item name
     * @param type data type
     * @param buffer data buffer
     */
    public void writeBinary(String name, String type, byte[] buffer);

    /**
     * Writes a comment.
     * @param comment comment text
     */
    public void writeComment(String comment);

    /**
     * Notifies of the end.
     * @param level level
     */
    public void writeEnd(String level);

}
