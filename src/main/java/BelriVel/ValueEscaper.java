/*
 * Formatter function that returns StringUtil.escape of the value, or an empty string for an empty
 * value; args are ignored.
 */
package BelriVel;

public class ValueEscaper extends SingleValueFormatter implements Function {

    @Override
    public String format(String value, String[] args) throws OperationException {
        if (StringUtil.isEmpty(value)) {
            return "";
        } else {
            return StringUtil.escape(value);
        }
    }

}
