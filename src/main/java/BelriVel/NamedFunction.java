/*
 * Holds a function call's name, optional qualifier, arguments and DISTINCT flag. convert lets a
 * registered converter rewrite the call, and getValue evaluates it in the current QueryContext.
 * accept walks the call for visitors, and clone copies it together with its cloneable arguments.
 */
package BelriVel;

/**
 * A call of a function by name, evaluated by the engine's function of that name; aggregates take their value
 * from the group of rows being evaluated.
 */
public class NamedFunction extends ColumnSet implements FunctionColumn {
    /**
     * convert tries these in array order, so the first one that accepts a call wins.
     */
    private static final FunctionConverter[] CONVERTERS = { new DateAddFunctionConverter() };
    private final String qualifier;
    private ExprList args;
    private boolean distinct;

    public NamedFunction(String name, ExprList args) {
        this(name, null, args);
        // A call built without a qualifier is marked unqualified after the delegating constructor
        // has run.
        this.qualified = false;
    }

    public NamedFunction(String name, String qualifier, ExprList args) {
        super(name, name, true);
        this.qualifier = qualifier;
        // A null argument list becomes empty, so size and iteration never see null.
        this.args = args == null ? new ExprList() : args;
    }

    public ExprList getArguments() {
        return args;
    }

    public String getQualifier() {
        return qualifier;
    }

    /**
     * Whether an aggregate takes each distinct value once.
     */
    public boolean isDistinct() {
        return distinct;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    /**
     * The call as the engine evaluates it: rewritten by the first converter that accepts it.
     */
    public DataSource convert() throws Exception {
        for (FunctionConverter c : CONVERTERS)
            if (c.accepts(this))
                return c.convert(this);
        return this;
    }

    public boolean isAggregate() {
        return SqlFunction.isAggregate(name);
    }

    @Override
    public ExprNode getValue() {
        QueryContext ctx = QueryContext.current();
        // Aggregates are not computed from args; the context supplies the value for the current
        // group of rows.
        if (isAggregate())
            return ctx.getAggregate(this);
        SqlFunction f = SqlFunction.find(name);
        if (f == null)
            throw new IllegalArgumentException(SqlMessages.format("The function [{0}] is not supported.", name));
        Object[] values = new Object[args.size()];
        for (int i = 0; i < values.length; i++) {
            Object arg = args.get(i);
            // Arguments that are DataSource nodes are evaluated to plain objects first, and
            // anything else is passed as it is.
            values[i] = arg instanceof DataSource ? ((DataSource) arg).toExprNode().getObject() : arg;
        }
        try {
            return ExprNode.of(f.evaluate(ctx, values));
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex.getMessage(), ex);
        }
    }

    @Override
    public void accept(AstVisitor visitor) throws Exception {
        visitor.visit(this);
        // The call is visited before its arguments, and only arguments that are ExpressionNodes
        // are walked.
        for (Object arg : args)
            if (arg instanceof ExpressionNode)
                ((ExpressionNode) arg).accept(visitor);
    }

    @Override
    public Object clone() {
        ExprList copy = new ExprList();
        // CloneableNode arguments are cloned, while the other arguments are shared by both calls.
        for (Object arg : args)
            copy.add(arg instanceof CloneableNode ? ((CloneableNode) arg).clone() : arg);
        NamedFunction f = new NamedFunction(name, qualifier, copy);
        f.copyAttributes(this);
        f.distinct = distinct;
        return f;
    }
}
