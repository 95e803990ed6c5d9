/*
 * Emits numbered rows through the context. For n from 1 to Total it sets a fixed set of outputs
 * derived from n and commits each as a row, or it fails at once when Fail is given.
 */
package BelriVel;

/**
 * A test operation: it outputs Total rows (3 by default); it echoes Echo into each row and throws the message of Fail.
 */
public class TestRowsOp implements CommandInterface {

    @Override
    public void execute(ActionContext ctx) throws CodedException {
        if (ctx.getParam("Fail") != null)
            throw new OperationException("test:fail", ctx.getParam("Fail"));
        // A missing or empty Total means 3; non-numeric text throws NumberFormatException.
        int total = number(ctx.getParam("Total"), 3);
        for (int n = 1; n <= total; n++) {
            ctx.setOutput("Id", "item" + n);
            ctx.setOutput("Num", String.valueOf(n));
            // Price is n * 1.5 as a double, so 1.5, 3.0 and 4.5; Amount is n plus ".25" as text.
            ctx.setOutput("Price", String.valueOf(n * 1.5));
            ctx.setOutput("Amount", n + ".25");
            ctx.setOutput("Flag", String.valueOf(n % 2 == 0));
            // The day is n % 28 + 1, so n = 1 gives 02 and n = 28 wraps to 01, which keeps a valid
            // January date.
            ctx.setOutput("Created", String.format("2024-01-%02dT10:30:00.5Z", n % 28 + 1));
            ctx.setOutput("Total", String.valueOf(total));
            // Echo is read again for each row.
            if (ctx.getParam("Echo") != null)
                ctx.setOutput("Echo", ctx.getParam("Echo"));
            ctx.commitRow();
        }
    }

    private static int number(String text, int dflt) {
        return text == null || text.isEmpty() ? dflt : Integer.parseInt(text);
    }
}
