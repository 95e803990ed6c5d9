package BelriVel;

/**
 * Decides, condition by condition, which part of a query's WHERE goes to the server: the top-level conjuncts that
 * allowsCondition accepts are delegated, the others are left to the driver (the driver applies the whole WHERE to
 * the rows anyway). A translator may name the edition of the driver a condition needs (getRequiredLicense); the
 * driver carries no licence, so such a condition is refused with an error.
 */
public abstract class BaseQueryTranslator {
    protected boolean alwaysUnsupported;
    protected String delegatedTables;
    protected TableSource currentTable;
    protected UrlBuilderBase queryBuilder;
    private TableInfo table;
    private TranslationLevel level;
    private TranslationResult result;
    private String refused;

    /** Translates the query on the table of those columns. */
    public TranslationResult translate(SqlQuery query, TableInfo table) throws EngineException {
        this.table = table;
        // This resets level, result and refused, so nothing carries over from an earlier
        // translation.
        initialize();
        TranslationResult r = translate(query);
        // A licence refusal is only recorded while conditions are checked, and it is raised after
        // the whole WHERE is walked. If several conditions are refused, only the last message is
        // kept.
        if (refused != null)
            throw new ExecuteException("license", refused);
        return r;
    }

    protected void initialize() throws EngineException {
        level = TranslationLevel.Complete;
        result = new TranslationResult();
        refused = null;
    }

    protected TranslationResult translate(SqlQuery query) {
        // The query must also be a TableSource, or this cast fails.
        currentTable = (TableSource) query;
        if (!allowsTable(currentTable, table)) {
            level = TranslationLevel.None;
            return result;
        }
        conjuncts(query.getWhere());
        // A WHERE with nothing delegated gives None, which overrides the Partial set by
        // markUnsupported.
        if (result.delegated.isEmpty() && query.getWhere() != null)
            level = TranslationLevel.None;
        return result;
    }

    private void conjuncts(SqlExpression where) {
        // Only AND is split. Any other condition, an OR included, is judged as a whole.
        if (where instanceof LogicalExpression && ((LogicalExpression) where).getOperator() == LogicalOperator.And) {
            conjuncts(((LogicalExpression) where).getLeft());
            conjuncts(((LogicalExpression) where).getRight());
        } else if (where != null) {
            if (allowsCondition(where, table))
                result.delegated.add(where);
            else
                markUnsupported(where, ClauseType.Where);
        }
    }

    protected boolean allowsTable(TableSource table, TableInfo info) {
        return info != null;
    }

    protected boolean allowsSelectItem(SqlColumn column, TableInfo info) {
        return true;
    }

    /**
     * A comparison of a column of the table with a constant, by an operator the server takes: =, &lt;&gt;, &lt;,
     * &lt;=, &gt;, &gt;=, LIKE 'prefix%', IS [NOT] NULL; the edition it needs is looked up.
     */
    protected boolean allowsCondition(SqlExpression condition, TableInfo info) {
        // An ExistsNode is refused even though it is a Comparison.
        if (!(condition instanceof Comparison) || condition instanceof ExistsNode)
            return false;
        Comparison c = (Comparison) condition;
        // The left side must be a bare column of this table. A column on the right, or an
        // expression over a column, is not delegated.
        ColumnInfo column = c.getLeft() instanceof ColumnExpression && ((ColumnExpression) c.getLeft()).getExpression() == null
                ? info.getColumn(((ColumnExpression) c.getLeft()).getName()) : null;
        if (column == null || c.getRight() == null || !c.getRight().isConstant() || "false".equals(column.getAttribute("other:supportsfilter")))
            return false;
        switch (c.getOperator()) {
        case LIKE:
            String pattern = ((LiteralNode) c.getRight()).getText();
            // Only a literal prefix followed by a single trailing % passes. 'Smi%' is accepted;
            // 'Smi%th', '%mi', 'Smi_%' and 'Smi' are not.
            if (pattern == null || !pattern.matches("[^%_]+%"))
                return false;
            break;
        case IS:
        case IS_NOT:
        case EQUAL:
        case NOT_EQUAL:
        case BIGGER:
        case BIGGER_EQUAL:
        case SMALLER:
        case SMALLER_EQUAL:
            break;
        default:
            return false;
        }
        try {
            checkLicense(currentTable.getName(), column.getName());
        } catch (ExecuteException e) {
            refused = e.getMessage();
            return false;
        } catch (EngineException e) {
            return false;
        }
        return true;
    }

    /** Refuses a condition on the column of the table when getRequiredLicense names an edition it needs. */
    public void checkLicense(String table, String column) throws EngineException {
        // getRequiredLicense receives a null comparison and a fresh definition that carries only
        // the table name.
        TableDefinition def = new TableDefinition((ParserContext) null);
        def.name = table;
        Object license = getRequiredLicense(null, def, column);
        if (license instanceof LicenseRequirement)
            throw new ExecuteException("license", SqlMessages.format("The filter on [{0}] of [{1}] needs the {2} edition of the driver, which this installation does not have.",
                    column, table, ((LicenseRequirement) license).getEdition()));
    }

    protected Object getRequiredLicense(Comparison comparison, TableDefinition table, String column) throws EngineException {
        return null;
    }

    /** Leaves the condition to the driver: the translation becomes partial. */
    protected void markUnsupported(SqlExpression condition, ClauseType clause) {
        result.unsupported.add(condition);
        // Partial is reached only from Complete, so None is never raised back to Partial.
        if (level == TranslationLevel.Complete)
            level = TranslationLevel.Partial;
    }

    protected TranslationLevel getTranslationLevel() {
        return level;
    }

    protected void setTranslationLevel(TranslationLevel level) {
        this.level = level;
    }
}
