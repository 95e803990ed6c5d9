/*
 * Keeps a static registry of the engine's scalar functions, filled once by the static block and
 * looked up by name without regard to case. Each function carries a name, a JDBC return type and
 * an argument range; evaluate receives the query context and the argument values, and calls
 * validateArguments first. Some entries wrap existing string formatters, others are written
 * inline.
 */
package BelriVel;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * A scalar function of the SQL engine, and the engine's functions by name.
 */
public abstract class SqlFunction {
    /**
     * Keys are upper-cased names; registering a second function of the same name replaces the
     * first.
     */
    private static final Hashtable<String, SqlFunction> FUNCTIONS = new Hashtable<String, SqlFunction>();
    /**
     * Names that isAggregate reports as aggregates; they are not entries of the registry.
     */
    private static final String[] AGGREGATES = { "COUNT", "SUM", "AVG", "MIN", "MAX" };

    private final String name;
    private final int returnType;
    private final int minArgs;
    private final int maxArgs;

    static {
        register(new CharLengthFunction());
        register(new FormatterSqlFunction("ASIN", Types.DOUBLE, 1, 1, DynamicString.FORMATTERS.get("asin")));
        register(new FormatterSqlFunction("ATN2", Types.DOUBLE, 2, 2, DynamicString.FORMATTERS.get("atn2")));
        register(new FormatterSqlFunction("ASCII", Types.INTEGER, 1, 1, DynamicString.FORMATTERS.get("charcode")));
        // MEDIAN takes one or more arguments, with no practical upper bound.
        register(new FormatterSqlFunction("MEDIAN", Types.DECIMAL, 1, Integer.MAX_VALUE, DynamicString.FORMATTERS.get("median")));
        register(new SqlFunction("CHAR", Types.VARCHAR, 1, 1) {
            @Override
            public Object evaluate(QueryContext context, Object[] args) throws Exception {
                validateArguments(args);
                // The text is parsed as a number and truncated: "65.9" becomes 65, giving "A". A
                // null argument gives null.
                return args[0] == null ? null : String.valueOf((char) (int) Double.parseDouble(args[0].toString().trim()));
            }
        });
        register(new SqlFunction("DATEADD", Types.TIMESTAMP, 3, 3) {
            @Override
            public Object evaluate(QueryContext context, Object[] args) throws Exception {
                validateArguments(args);
                // A null amount or date gives null; the date part is not checked in that case.
                if (args[1] == null || args[2] == null)
                    return null;
                // The part's position picks a Calendar field below; WEEK and QUARTER reuse DATE
                // and MONTH.
                int field = OsUtils.indexOf(new String[] { "YEAR", "MONTH", "DAY", "HOUR", "MINUTE", "SECOND", "WEEK", "QUARTER" }, String.valueOf(args[0]));
                if (field < 0)
                    throw new IllegalArgumentException(SqlMessages.format("Invalid date part [{0}] for DATEADD.", args[0]));
                // The amount is rounded, so "1.5" adds 2.
                int amount = (int) Math.round(Double.parseDouble(String.valueOf(args[1]).trim()));
                Calendar cal = Calendar.getInstance();
                cal.setTime(toTimestamp(args[2]));
                int[] fields = { Calendar.YEAR, Calendar.MONTH, Calendar.DATE, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.DATE, Calendar.MONTH };
                // WEEK adds seven days per unit and QUARTER three months: QUARTER with 2 adds 6
                // months.
                cal.add(fields[field], field == 6 ? amount * 7 : field == 7 ? amount * 3 : amount);
                return new Timestamp(cal.getTimeInMillis());
            }
        });
        register(new SqlFunction("SCOPE_IDENTITY", Types.VARCHAR, 0, 0) {
            @Override
            public Object evaluate(QueryContext context, Object[] args) throws Exception {
                validateArguments(args);
                // Without a connection the result is null rather than an error.
                return context.getConnection() == null ? null : context.getConnection().getScopeIdentity();
            }
        });
        register(new SqlFunction("NOW", Types.TIMESTAMP, 0, 0) {
            @Override
            public Object evaluate(QueryContext context, Object[] args) throws Exception {
                validateArguments(args);
                return new Timestamp(System.currentTimeMillis());
            }
        });
    }

    public SqlFunction(String name, int returnType, int minArgs, int maxArgs) {
        this.name = name;
        this.returnType = returnType;
        this.minArgs = minArgs;
        this.maxArgs = maxArgs;
    }

    public static void register(SqlFunction function) {
        // Upper-casing here and in find makes lookup case-insensitive; find returns null for a
        // null name.
        FUNCTIONS.put(function.getName().toUpperCase(), function);
    }

    public static SqlFunction find(String name) {
        return name == null ? null : FUNCTIONS.get(name.toUpperCase());
    }

    public static boolean isAggregate(String name) {
        return OsUtils.indexOf(AGGREGATES, name) >= 0;
    }

    public String getName() {
        return name;
    }

    public int getReturnType() {
        return returnType;
    }

    protected void validateArguments(Object[] args) throws Exception {
        // A null argument array counts as zero arguments.
        int n = args == null ? 0 : args.length;
        if (n < minArgs || n > maxArgs)
            throw ErrorFactory.create(ErrorCategory.SQL, SqlMessages.format("The function [{0}] takes {1} to {2} arguments, not {3}.", name, minArgs, maxArgs, n));
    }

    /**
     * A date, a timestamp or its text as a timestamp.
     */
    public static Timestamp toTimestamp(Object value) {
        // Dates and timestamps keep their milliseconds.
        if (value instanceof java.util.Date)
            return new Timestamp(((java.util.Date) value).getTime());
        String s = String.valueOf(value).trim();
        // Ten characters is taken as a bare date and gets midnight; otherwise a T separator
        // becomes a space and any Z is dropped before Timestamp.valueOf parses it, which throws on
        // other formats.
        return Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s.replace('T', ' ').replace("Z", ""));
    }

    public abstract Object evaluate(QueryContext context, Object[] args) throws Exception;
}
