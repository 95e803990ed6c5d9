package BelriVel;

import java.sql.Types;

/**
 * Get the length of a string in code points, so that a surrogate pair counts as one character.
 */
public class CharLengthFunction extends SqlFunction {

    /**
     * Creates new CharLengthFunction
     */
    public CharLengthFunction() {
        super("CHAR_LENGTH", Types.INTEGER, 1, 1);
    }

    @Override
    public Object evaluate(final QueryContext runtimeQueryContext, final Object[] operands) throws Exception {
        validateArguments(operands);
        if (operands[0] instanceof String) {
            final String srcStr = (String) operands[0];
            // Counts code points, not chars: "a" plus one emoji has length 3 but yields 2.
            return srcStr.codePointCount(0, srcStr.length());
        } else {
            // Defer to any custom function
            final CustomFunction customFunction = new CustomFunction();
            return customFunction.evaluate(runtimeQueryContext, operands);
        }
    }

}
