package BelriVel;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The SQL text of statements, with names quoted as a database reads them: with the quote string of a JDBC
 * connection, as a dialect quotes them, or else in the engine's own brackets. Parameters are written as ? for a
 * database, by name for the engine.
 */
public class SqlBuilder {
    private String quote;
    private BaseDialect dialect;
    private boolean simple;
    private final StringBuilder text = new StringBuilder();

    public SqlBuilder(Connection connection) throws SQLException {
        setConnection(connection);
    }

    SqlBuilder(BaseDialect dialect) {
        this.dialect = dialect;
    }

    private SqlBuilder() {
    }

    public static SqlBuilder create() {
        return new SqlBuilder();
    }

    public void setConnection(Connection connection) throws SQLException {
        quote = connection.getMetaData().getIdentifierQuoteString().trim();
    }

    /** Names are written without their catalog and schema. */
    public void setSimple(boolean simple) {
        this.simple = simple;
    }

    public boolean isForDatabase() {
        return quote != null || dialect != null;
    }

    public String quote(String name) throws Exception {
        if (dialect != null)
            return dialect.quote(name);
        if (quote == null)
            return "[" + name.replace("]", "]]") + "]";
        return quote + name.replace(quote, quote + quote) + quote;
    }

    public String table(Query table) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (String part : simple ? new String[] { table.getName() } : new String[] { table.getTableName(), table.getSchema(), table.getName() })
            if (!OsUtils.isEmpty(part))
                sb.append(sb.length() > 0 ? "." : "").append(quote(part));
        return sb.toString();
    }

    public void append(RecordSource statement) throws Exception {
        text.append(SqlGenerator.create(this).generate(statement));
    }

    public String getText() {
        return text.toString();
    }
}
