package BelriVel;

import java.math.BigDecimal;
import java.sql.Types;

/**
 * A SQL scalar function that calls a formatter of the script engine with its arguments as text.
 */
public class FormatterSqlFunction extends SqlFunction {
    private final Function function;

    public FormatterSqlFunction(String name, int returnType, int minArgs, int maxArgs, Function function) {
        super(name, returnType, minArgs, maxArgs);
        this.function = function;
    }

    /**
     * The formatter's result as the return type, or null when an argument is null.
     */
    @Override
    public Object evaluate(QueryContext context, Object[] args) throws Exception {
        validateArguments(args);
        String[] values = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            if (args[i] == null)
                return null;
            values[i] = args[i].toString();
        }
        String result = function.evaluate(values, new String[0]);
        switch (getReturnType()) {
        case Types.DOUBLE:
            return Double.valueOf(result);
        case Types.DECIMAL:
            return new BigDecimal(result);
        case Types.INTEGER:
            return Integer.valueOf(result);
        default:
            return result;
        }
    }
}
