/*
 * A CoreException for script errors, carrying a code and message, optionally a cause.
 */
package BelriVel;

/**
 * An error of a script.
 */
public class ScriptException extends CoreException {

    public ScriptException(String code, String message) {
        super(code, message);
    }

    public ScriptException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
