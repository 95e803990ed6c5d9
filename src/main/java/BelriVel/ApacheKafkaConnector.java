package BelriVel;

/**
 * This class defines the connection used to exchange data with Apache Kafka.
 */
public class ApacheKafkaConnector extends BaseDialect {
    /**
     * Creates the connector.
     *
     * @param configuration The connection configuration.
     */
    public ApacheKafkaConnector(ConnectionProperties configuration) {
        super(configuration);
    }

    /**
     * Gets the name of the system being accessed.
     */
    @Override
    public String getProductName() {
        return "ApacheKafka";
    }

    /**
     * Performs the base initialization and adds the ALTER restriction.
     */
    @Override
    protected void initialize(boolean beQuiet)
            throws Exception {
        super.initialize(beQuiet);
        addAlterRestriction();
    }

    /**
     * Checks whether the specified connection URL is for a Apache Kafka connection.
     */
    public static boolean isApacheKafkaUrl(String url) {
        if (StringUtil.isNullOrEmpty(url)) {
            return false;
        }

        // Prefixes are matched ignoring case, so both "kafka..." URLs and the driver class name
        // are recognised; null or empty returns false.
        return (StringUtil.startsWithIgnoreCase(url, "kafka")
                || StringUtil.startsWithIgnoreCase(url, "cdata.jdbc.apachekafka.ApacheKafkaDriver"));
    }

    /**
     * Adds ALTER to the excluded statements and adjusts the SQL restrictions.
     */
    private void addAlterRestriction() {
        // Replaces whatever restrictions the base initialization set, so this must run after
        // super.initialize.
        restrictions = createRestrictions();
        restrictions.enabled = true;
        String[] excludeStatements = restrictions.excludedStatements;
        // Copies into an array one longer with ALTER last; three excluded statements become four.
        // If ALTER is already listed it is appended again.
        String[] newExcludeStmt = new String[excludeStatements.length + 1];
        System.arraycopy(excludeStatements, 0, newExcludeStmt, 0, excludeStatements.length);
        newExcludeStmt[newExcludeStmt.length - 1] = "ALTER";
        restrictions.excludedStatements = newExcludeStmt;
        restrictions.allowDeleteAll = false;
        restrictions.allowStreamingTransforms = true;
    }

    /**
     * Rewrites a statement on a table into a select of the table's columns,
     * except Offset, Timestamp and Partition, followed by the statement's expressions.
     */
    @Override
    public String buildSelectResult(RecordSource rs)
            throws Exception {
        if ((rs instanceof AlterStatement) && (((AlterStatement) rs).getSource() instanceof TableDefinition)) {
            TableDefinition definition = (TableDefinition) ((AlterStatement) rs).getSource();
            Query table = rs.getQuery();
            ColumnInfo[] columns = getColumns(table.getCatalog(), table.getSchema(),
                    table.getName(), null);
            SelectStatement s = new SelectStatement(null);

            s.setQuery(table);

            ExprList expressions = new ExprList();

            // add the columns
            for (int i = 0; i < columns.length; i++) {
                // Offset, Timestamp and Partition are compared ignoring case and left out of the
                // select.
                if ((StringUtil.equalsIgnoreCase(columns[i].getName(), "Offset"))
                        || (StringUtil.equalsIgnoreCase(columns[i].getName(), "Timestamp"))
                        || (StringUtil.equalsIgnoreCase(columns[i].getName(), "Partition"))) {
                    continue;
                }

                expressions.add(ExpressionFactory.forColumn(columns[i]));
            }

            // add the extra columns
            for (Expression expr : definition.getExpressions()) {
                expressions.add(expr);
            }

            s.setExpressions(expressions);
            // The table's columns come first and the definition's expressions after them, which
            // fixes the column order of the result.
            return super.buildSelectResult(s);
        } else {
            return super.buildSelectResult(rs);
        }
    }

    /**
     * Alters a table with changes of column data type, size, drop and name disabled.
     */
    @Override
    public ExecResult alterTable(Plan plan, Query query, ExecOptions options)
            throws Exception {
        // The flags are cleared on this copy, not on the options passed in.
        ExecOptions restrictedOptions = options.copy();

        // Bits 8, 32, 4 and 16 are cleared only when flag 1 is set; flags 63 become 3.
        if (restrictedOptions.isSet(1)) {
            /* disable changing the column data type */
            restrictedOptions.flags = restrictedOptions.flags & (~8);
            /* disable changing the column size */
            restrictedOptions.flags = restrictedOptions.flags & (~32);
            /* disable dropping a column */
            restrictedOptions.flags = restrictedOptions.flags & (~4);
            /* disable renaming a column */
            restrictedOptions.flags = restrictedOptions.flags & (~16);

            log(2, Messages.ALTER_TABLE.format(getConnectionName()),
                    "The column data type/size/drop/name alteration are disabled.", new Object[0]);
        }

        return super.alterTable(plan, query, restrictedOptions);
    }

}
