package BelriVel;

/**
 * Receives status, informational event and data messages as callbacks.
 */
public interface EventListener
{
    /** Handler for status related events.
     * @param eventCode Event code.
     * @param eventMessage Event message.
     */
    void onStatus(int eventCode, String eventMessage);
    /** Handler for status info related events.
     * @param type Type of event.
     * @param message Event message.
     * @param messageType Type associated with message.
     */
    void onEvent(String type, String message, int messageType);

    /** Handler for data related messages.
     * @param type Type of message.
     * @param message Message.
     */
    void onMessage(String type, String message);
}
