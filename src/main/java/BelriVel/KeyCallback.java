/*
 * Callback that receives either a selected text or an error code with its message.
 */
package BelriVel;

public interface KeyCallback {
    void select(String text);

    void onError(int code, String message);
}
