package BelriVel;

/**
 * The base of SQL expressions: a node that evaluates to a value for the current row of its query.
 */
public abstract class Expression implements CloneableNode {

    public boolean isEvaluable() {
        return true;
    }

    public ExprNode getValue() {
        return ExprNode.nullValue();
    }

    protected void setParent(Expression parent) {
    }

    public abstract Object clone();

    /**
     * Parses the text of an expression of a script, with the SQL expression syntax.
     */
    public static Expression parse(String text, int mode) throws ExpressionException {
        try {
            ExchangeStreamReader reader = new ExchangeStreamReader(text);
            DataSource e = SqlParser.parseExpression(reader, null);
            // The whole text has to be consumed; anything after the expression is an error.
            if (!reader.isAtEnd())
                throw new ExpressionException(SqlMessages.format("Unexpected [{0}] after the expression.", reader.getText()));
            return e;
        } catch (ExpressionException ex) {
            // Expression errors pass through unchanged; any other failure is wrapped with its
            // description.
            throw ex;
        } catch (Exception ex) {
            throw new ExpressionException(StringUtil.describe(ex));
        }
    }

    /**
     * The value of the expression as text: true or false for a condition.
     */
    public String evaluate(Object context) throws ExpressionException {
        // A fresh context with no columns is entered so column references find no row. The
        // previous context is restored in finally, even on failure.
        QueryContext previous = new QueryContext(null, new ColumnInfo[0], null).enter();
        try {
            // Only a DataSource can be evaluated; anything else fails the cast and is wrapped
            // below. A NULL value gives null text.
            return ((DataSource) this).toExprNode().getText(null);
        } catch (RuntimeException ex) {
            throw new ExpressionException(StringUtil.describe(ex));
        } finally {
            QueryContext.restore(previous);
        }
    }
}
