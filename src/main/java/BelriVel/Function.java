package BelriVel;

/**
 * A formatter of the script engine: text values and arguments to a text result.
 */
public interface Function {

    /**
     * A formatter that overrides neither method throws rsb:formatter, naming its own class.
     */
    default String evaluate(String[] values, String[] args) throws EngineException {
        return formatValues(values, args);
    }

    default String formatValues(String[] values, String[] args) throws EngineException {
        throw new EngineException("rsb:formatter", SqlMessages.format("The formatter [{0}] does not format values.", getClass().getSimpleName()));
    }
}
