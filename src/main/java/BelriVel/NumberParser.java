package BelriVel;

/**
 * Parses the numeric arguments of the formatters.
 */
public class NumberParser {

    /**
     * Puts the number of the text in out[0] and tells whether the text is a number.
     */
    public static boolean tryParse(String s, double[] out) {
        if (s == null)
            return false;
        try {
            out[0] = Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static void invalidArgument(String fn, String v) throws EngineException {
        throw FunctionErrors.create(fn, "The argument [{0}] is not a number.", new Object[] { v });
    }
}
