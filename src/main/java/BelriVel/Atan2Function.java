/*
 * Returns Math.atan2 of two numeric string arguments, the first as y and the second as x, as a
 * string.
 */
package BelriVel;

public class Atan2Function extends FunctionBase implements Function{
	@Override
	public String evaluate(String[] args) throws ProviderException
	{
	    if (args.length != 2)
	    {
	        throw FunctionErrors.create("ATN2", "Two parameters are required.", new Object[0]);
	    }
	    // Out slot filled by tryParse; it is reused, so y is copied out before x is parsed.
	    double[] x = new double[1];
	    if (false == NumericHelper.tryParse(args[0], x)) 
	    {
	        NumericHelper.reportInvalid("ATN2", args[0]);
	    }
	    double y = x[0]; 
	    if (false == NumericHelper.tryParse(args[1], x)) 
	    {
	        NumericHelper.reportInvalid("ATN2", args[1]);
	    }
	    double z = x[0]; 
	    return "" + Math.atan2(y, z);
	}
    
}
