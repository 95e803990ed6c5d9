package BelriVel;

/**
 * Base of the formatters that take the values and the arguments as one list.
 */
public abstract class FunctionBase {

    public abstract String evaluate(String[] args) throws ProviderException;

    /**
     * Evaluates the values followed by the arguments, keeping the code of an error.
     */
    public String evaluate(String[] values, String[] args) throws EngineException {
        String[] all = new String[values.length + args.length];
        System.arraycopy(values, 0, all, 0, values.length);
        System.arraycopy(args, 0, all, values.length, args.length);
        try {
            return evaluate(all);
        } catch (EngineException e) {
            throw e;
        } catch (ProviderException e) {
            throw new EngineException(e.getCode(), e.getMessage(), e);
        }
    }
}
