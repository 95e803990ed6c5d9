package BelriVel;

/**
 * NumberParser under the name some formatters use.
 */
public class NumericHelper {

    public static boolean tryParse(String s, double[] out) {
        return NumberParser.tryParse(s, out);
    }

    public static void reportInvalid(String fn, String v) throws ProviderException {
        NumberParser.invalidArgument(fn, v);
    }
}
