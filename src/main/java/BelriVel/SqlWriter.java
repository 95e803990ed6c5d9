/*
 * Renders a statement as the engine's own SQL and keeps the text, so getSql returns the result of
 * the last write.
 */
package BelriVel;

/**
 * Writes a statement as the engine's own SQL.
 */
public class SqlWriter extends SqlGenerator {
    private String sql;

    private SqlWriter() {
        // A builder with no connection or dialect writes names in brackets and parameters by name.
        super(SqlBuilder.create());
    }

    public static SqlWriter create() {
        return new SqlWriter();
    }

    public void write(RecordSource statement) throws Exception {
        sql = generate(statement);
    }

    public String getSql() {
        return sql;
    }
}
