package BelriVel;

/**
 * SET option [= | TO] value, RESET [option | ALL] and REFRESH [what]: its name is the verb.
 */
public class SessionCommand extends SqlStatement {
    private String option;
    private DataSource value;

    public SessionCommand(ExchangeStreamReader s, ParserContext ctx) throws Exception {
        super(ctx);
        name = s.nextItem().text.toUpperCase();
        // With nothing after the verb, as in a bare RESET or REFRESH, option and value stay null.
        if (s.peekItem().isEnd() || s.peekItem().matches(";"))
            return;
        option = s.nextItem().text;
        // Only SET reads a value; RESET and REFRESH end after the option.
        if (!name.equals("SET"))
            return;
        // The "=" or "TO" between option and value is optional and skipped.
        if (s.peekItem().matches("=") || s.peekItem().matches("TO"))
            s.nextItem();
        value = SqlParser.parseExpression(s, this);
    }

    private SessionCommand(ParserContext ctx) {
        super(ctx);
    }

    /** The option named after the verb; null for none. */
    public String getOption() {
        return option;
    }

    public DataSource getValue() {
        return value;
    }

    @Override
    public Object clone() {
        SessionCommand clone = new SessionCommand(parserContext);
        clone.copyFrom(this);
        clone.option = option;
        clone.value = value;
        return clone;
    }
}
