/*
 * Turns parsed statements back into SQL text: `generate` picks a branch by the statement's runtime
 * type and builds the text by hand. The shared builder supplies every quoted name and table
 * reference. Column values, SET expressions and WHERE conditions go through `write`, which
 * recurses into comparison and binary nodes. Query bodies are handed to a `TemplateRenderer` whose
 * engine quotes through the same builder, so every branch uses one quoting style.
 */
package BelriVel;

import java.sql.Connection;
import java.util.List;

/**
 * Writes statements as SQL: CREATE TABLE, ALTER TABLE, DROP, INSERT, UPDATE and queries.
 */
public class SqlGenerator {
    /**
     * Used by every `generate` call for quoting, table references and the parameter style chosen
     * in `write`.
     */
    protected final SqlBuilder builder;

    protected SqlGenerator(SqlBuilder builder) {
        this.builder = builder;
    }

    public static SqlGenerator create(SqlBuilder builder) {
        return new SqlGenerator(builder);
    }

    /** The generator of the engine's own SQL. */
    public static SqlGenerator getInstance() {
        // Each call builds a new generator over a new builder; nothing is cached between calls.
        return create(SqlBuilder.create());
    }

    public void setConnection(Connection connection) throws Exception {
        builder.setConnection(connection);
    }

    /**
     * The `instanceof` tests run in order, so a statement that matches several of them is written
     * by the first matching branch.
     */
    public String generate(RecordSource rs) throws Exception {
        StringBuilder sb = new StringBuilder();
        if (rs instanceof TableStatement) {
            // A non-empty name is placed between CREATE and TABLE, so a name of TEMPORARY gives
            // "CREATE TEMPORARY TABLE t (".
            sb.append("CREATE ").append(OsUtils.isEmpty(rs.getName()) ? "" : rs.getName() + " ").append("TABLE ").append(builder.table(rs.getQuery())).append(" (");
            // The separator test looks at the last character: right after "(" no comma is written,
            // so columns a INT and b TEXT give "(a INT, b TEXT)" with each name quoted.
            for (Object c : rs.getColumns())
                sb.append(sb.charAt(sb.length() - 1) == '(' ? "" : ", ").append(builder.quote(((ColumnDefinition) c).getName())).append(' ').append(((ColumnDefinition) c).getDeclaredType());
            sb.append(')');
        } else if (rs instanceof AlterStatement) {
            AlterAction action = ((AlterStatement) rs).getAction();
            sb.append("ALTER TABLE ").append(builder.table(rs.getQuery()));
            // Only a rename is told apart; any other action is written as ADD of its column.
            if (action instanceof RenameTableAction)
                sb.append(" RENAME TO ").append(builder.table(((RenameTableAction) action).getTarget()));
            else
                sb.append(" ADD ").append(builder.quote(action.getColumn().getName())).append(' ').append(action.getColumn().getDeclaredType());
        } else if (rs instanceof TableDefinition) {
            TableDefinition drop = (TableDefinition) rs;
            // The IF EXISTS words follow `isIfNotExists`, so kind TABLE with the flag set gives
            // "DROP TABLE IF EXISTS t".
            sb.append("DROP ").append(drop.getKind()).append(drop.isIfNotExists() ? " IF EXISTS " : " ").append(builder.table(rs.getQuery()));
        } else if (rs instanceof SelectStatement) {
            sb.append("SELECT ");
            // Columns go through `write`, so a `ColumnDefinition` appears as a typed NULL under
            // its quoted name.
            list(sb, rs.getColumns());
            sb.append(" FROM ").append(builder.table(rs.getQuery()));
        } else if (rs instanceof BaseCommand) {
            sb.append("INSERT INTO ").append(builder.table(rs.getQuery())).append(" (");
            // Column names and values are built side by side, and the length of `values` is the
            // first-item test for both; an empty field list gives "INSERT INTO t () VALUES ()".
            StringBuilder values = new StringBuilder();
            for (ColumnSet c : (List<ColumnSet>) rs.getFields()) {
                sb.append(values.length() > 0 ? ", " : "").append(builder.quote(c.getName()));
                values.append(values.length() > 0 ? ", " : "");
                write(values, ((ColumnExpression) c).getExpression());
            }
            sb.append(") VALUES (").append(values).append(')');
        } else if (rs instanceof UpdateStatement) {
            // The table comes from the statement name when set, else from the table name, with no
            // catalog or schema.
            sb.append("UPDATE ").append(builder.table(Query.create(null, null, rs.getName() != null ? rs.getName() : rs.getTableName()))).append(" SET ");
            String sep = "";
            for (Object c : rs.getColumns()) {
                sb.append(sep).append(builder.quote(((ColumnSet) c).getName())).append(" = ");
                write(sb, ((ColumnExpression) c).getExpression());
                sep = ", ";
            }
            // WHERE is written only when a condition exists.
            if (((UpdateStatement) rs).getWhere() != null) {
                sb.append(" WHERE ");
                write(sb, ((UpdateStatement) rs).getWhere());
            }
        } else if (rs instanceof QueryBody) {
            // `copy` returns the same engine, so the renderer keeps quoting through this
            // generator's builder.
            sb.append(new TemplateRenderer(new TemplateEngine() {
                public TemplateEngine copy() {
                    return this;
                }

                public String quote(String name) {
                    try {
                        // A trailing #CACHE is removed, ignoring case, before quoting, so
                        // "orders#cache" is quoted as "orders".
                        return builder.quote(name.replaceFirst("(?i)#CACHE$", ""));
                    } catch (Exception e) {
                        // `quote` cannot declare a checked exception here, so builder failures are
                        // rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                }
            }).render((QueryBody) rs));
        } else {
            // Any other statement type is rejected, and its simple class name goes into the
            // message.
            throw new IllegalArgumentException(SqlMessages.format("The statement cannot be written as SQL: {0}", rs.getClass().getSimpleName()));
        }
        return sb.toString();
    }

    /**
     * Writes the items separated by ", " with no parentheses; an empty list writes nothing.
     */
    private void list(StringBuilder sb, List items) throws Exception {
        for (int i = 0; i < items.size(); i++) {
            sb.append(i > 0 ? ", " : "");
            write(sb, items.get(i));
        }
    }

    /**
     * A `ColumnExpression` is written as its quoted name only. Comparison and binary nodes recurse
     * with no parentheses added. Anything else falls back to its `toString`.
     */
    private void write(StringBuilder sb, Object e) throws Exception {
        if (e instanceof ColumnDefinition) {
            sb.append("CAST(NULL AS ").append(((ColumnDefinition) e).getDeclaredType()).append(") AS ").append(builder.quote(((ColumnDefinition) e).getName()));
        } else if (e instanceof ColumnExpression) {
            sb.append(builder.quote(((ColumnExpression) e).getName()));
        } else if (e instanceof ParameterReference) {
            // The placeholder "?" is written when the builder targets the database; otherwise the
            // parameter's own name is written.
            sb.append(builder.isForDatabase() ? "?" : ((ParameterReference) e).getName());
        } else if (e instanceof ComparisonNode) {
            ComparisonNode c = (ComparisonNode) e;
            write(sb, c.getLeft());
            sb.append(' ').append(c.getOperatorText()).append(' ');
            write(sb, c.getRight());
        } else if (e instanceof BinaryNode) {
            BinaryNode b = (BinaryNode) e;
            write(sb, b.getLeft());
            // The enum constant name is upper-cased, so `Operator.Or` is written as OR.
            sb.append(' ').append(b.getOperator().name().toUpperCase()).append(' ');
            write(sb, b.getRight());
        } else {
            sb.append(e);
        }
    }
}
