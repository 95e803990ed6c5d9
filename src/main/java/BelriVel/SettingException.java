/*
 * A checked exception that carries only a message.
 */
package BelriVel;

public class SettingException extends Exception {
    public SettingException(String message) {
        super(message);
    }
}
