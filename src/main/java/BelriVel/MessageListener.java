/*
 * Declares callbacks for status codes with messages, status details and named flag arrays.
 */
package BelriVel;

public interface MessageListener extends BaseListener {
    void onStatus(int code, String message);

    void onStatusDetail(int code, String message, String detail);

    void onFlags(String name, boolean[] flags);
}
