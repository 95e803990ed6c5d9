/*
 * Callbacks for progress and events; ContainerBase reports each completed write through onEvent.
 */
package BelriVel;

public interface ContainerListener {
    void onProgress(int current, int total, boolean[] cancel);

    void onEvent(int code, String message, String type, long counter, String source, String target, String connectionName);
}
