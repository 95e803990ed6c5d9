package BelriVel;

import java.sql.Types;

/**
 * The evaluation a function defers to for operands it does not take: NULL for NULL operands, an error otherwise.
 */
public class CustomFunction extends SqlFunction {

    public CustomFunction() {
        // Takes any number of operands, including none.
        super("CUSTOM", Types.VARCHAR, 0, Integer.MAX_VALUE);
    }

    @Override
    public Object evaluate(QueryContext context, Object[] args) throws Exception {
        // Any NULL operand makes the result NULL; otherwise the call fails.
        for (Object arg : args)
            if (arg == null)
                return null;
        // The message names the type of the first operand only, or "none" when there are no
        // operands.
        throw ErrorFactory.create(ErrorCategory.SQL, SqlMessages.format("The function does not take operands of type [{0}].", args.length == 0 ? "none" : args[0].getClass().getSimpleName()));
    }
}
