package BelriVel;

/**
 * An error of the script engine.
 */
public class EngineException extends ScriptException {

    public EngineException(String code, String message) {
        super(code, message);
    }

    public EngineException(String code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
