/*
 * Implements the ASIN function: it takes exactly one argument, parses it as a number and returns
 * its arc sine as a string.
 */
package BelriVel;

public class AsinFunction extends FunctionBase implements Function
{
    @Override
    public String evaluate(String[] parameters) throws EngineException
    {
        if (parameters.length != 1)
        {
            throw FunctionErrors.create("ASIN", "You must set one parameter.", new Object[0]);
        }

        // The one-element array acts as an out parameter that tryParse fills.
        double[] x = new double[1];

        if (!NumberParser.tryParse(parameters[0], x))
        {
            NumberParser.invalidArgument("ASIN", parameters[0]);
        }
        // Math.asin yields NaN for inputs outside -1 to 1.
        return "" + Math.asin(x[0]);
    }
}
