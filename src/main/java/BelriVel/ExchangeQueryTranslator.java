/*
 * Decides which parts of a SQL query can be sent as an OData request and which must be evaluated
 * locally. translate runs the base translation. When the result is Complete or Partial and
 * hasDateTimeFilter finds a qualifying date/time comparison, it demotes the result to Partial and
 * marks the WHERE clause unsupported. During base translation the overridden hooks veto COUNT
 * select items, the EventInstances table, IN operators, subqueries and filters that the per-table
 * column filter metadata does not allow. getRequiredLicense flags certain table and column filters
 * as needing an Ultimate license.
 */
package BelriVel;

public class ExchangeQueryTranslator extends BaseQueryTranslator {

    private SqlQuery currentQuery = null;
    public ExchangeQueryTranslator() {
    }

    @Override
    protected TranslationResult translate(SqlQuery query) {
        // Both inherited settings are assigned the same constants on every call, before
        // super.translate runs.
        alwaysUnsupported = true;

        delegatedTables = "none";

        currentQuery = query;
        TranslationResult ret = super.translate(query);
        //If translated whole query then return result immediately.
        if (getTranslationLevel() != TranslationLevel.Complete && getTranslationLevel() != TranslationLevel.Partial)
            return ret;

        // Only a Complete or Partial result gets here. An EngineException from the date check or
        // from marking is swallowed, so the result keeps whatever level was set before the
        // failure.
        try {
            // Date/time filters are evaluated locally as well
            if (hasDateTimeFilter(query)) {
                // Example: WHERE SentDateTime > some literal, translated Complete by the base
                // class, is demoted here to Partial with the whole WHERE clause marked for local
                // evaluation.
                setTranslationLevel(TranslationLevel.Partial);
                markUnsupported(query.getWhere(), ClauseType.Where);
            }

        } catch (EngineException e) {
            // Keep the current translation level
        }

        return ret;
    }

    /**
     * Looks only at the top level: a single comparison, or the two direct operands of an AND. Any
     * other WHERE shape returns false.
     */
    private boolean hasDateTimeFilter(SqlQuery query) throws EngineException {
        SqlCondition where = query.getWhere();
        if (where instanceof AndCondition) {
            SqlExpression ln = ((AndCondition)where).getLeft();
            SqlExpression rn = ((AndCondition)where).getRight();

            if (isDateTimeComparison(ln) || isDateTimeComparison(rn)) {
                return true;
            }

        } else if (where instanceof Comparison) {
            if (isDateTimeComparison(where)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True when a comparison pairs one of the six date/time column names with a literal using >,
     * or using >= where the parsed value's getSign() is positive, or uses IN on such a column with
     * no literal operand. Operands that are themselves comparisons are searched first, left before
     * right.
     */
    private boolean isDateTimeComparison(SqlExpression nd) throws EngineException {

        if (nd instanceof Comparison) {
            Comparison nn = (Comparison)nd;
            SqlExpression ln = nn.getLeft();
            SqlExpression rn = nn.getRight();
            ComparisonOperator jt = nn.getOperator();

            // () and () , recurse
            if (ln instanceof Comparison && isDateTimeComparison(ln)) {
                return true;

            } else if (rn instanceof Comparison && isDateTimeComparison(rn)) {
                return true;

            } else {
                // Either side may hold the column or the literal. If both sides are columns, the
                // right one's name is used. When neither side is a column, left stays empty and
                // matches none of the names below.
                String left = "";
                SqlLiteral date = null;
                if (nn.getLeft() instanceof ColumnReference) {
                    left = ((ColumnReference)nn.getLeft()).getName();
                } else if (nn.getLeft() instanceof SqlLiteral) {
                    date = (SqlLiteral)nn.getLeft();
                }
                if (nn.getRight() instanceof ColumnReference) {
                    left = ((ColumnReference)nn.getRight()).getName();
                } else if (nn.getRight() instanceof SqlLiteral) {
                    date = (SqlLiteral)nn.getRight();
                }

                if (left.equalsIgnoreCase("createddatetime") ||
                    left.equalsIgnoreCase("start_datetime") ||
                    left.equalsIgnoreCase("lastmodifieddatetime") ||
                    left.equalsIgnoreCase("reneweddatetime") ||
                    left.equalsIgnoreCase("receiveddatetime") ||
                    left.equalsIgnoreCase("sentdatetime") ) {

                    if (date != null) {
                        String dt = date.getText();

                        DateFormatter df;
                        // A literal written as datetimeoffset'...' is parsed from the text between
                        // the prefix and its last quote; any other literal text is parsed whole.
                        if (dt.startsWith("datetimeoffset'")) {
                            df = DateFormatter.parse(dt.substring("datetimeoffset'".length(),dt.lastIndexOf("'")));
                        }else{
                            df = DateFormatter.parse(dt);
                        }

                        // Only these two operators can qualify: > always, and >= only with a
                        // positive sign. Every other operator falls through to false.
                        if (jt == ComparisonOperator.BIGGER) {
                            return true;

                        } else if (jt == ComparisonOperator.BIGGER_EQUAL) {
                            if (df.getSign() > 0)
                                return true;
                        }

                    } else {
                        // With no literal operand, only IN qualifies.
                        if (jt == ComparisonOperator.IN) {
                            return true;
                        }
                    }

                }
            }
        }

        return false;
    }

    /**
     * A function column named count is rejected before the base checks; the base allowsSelectItem
     * runs only when this check passes.
     */
    @Override
    protected boolean allowsSelectItem(SqlColumn crn, TableInfo tab) {
        boolean allowed = true;

        if (crn instanceof FunctionColumn) {
            String nm = crn.getName();
            if (OsUtils.sameText(nm, "count")) {
                allowed = false;
            }
        }

        if (allowed)
            allowed = super.allowsSelectItem(crn, tab);

        return allowed;
    }

    /**
     * Whenever currentTable is EventInstances, no table is delegated; otherwise the base rule
     * decides.
     */
    @Override
    protected boolean allowsTable(TableSource table, TableInfo lt) {
        if (OsUtils.sameText(currentTable.getName(), "EventInstances")) {
            // Not delegated.
            return false;

        } else {
            return super.allowsTable(table, lt);
        }
    }

    @Override
    protected void initialize() throws EngineException {
        // The OData builder is in place before the base initialization runs.
        queryBuilder = new ODataQueryBuilder();
        super.initialize();
    }

    @Override
    protected boolean allowsCondition(SqlExpression condition, TableInfo tab) {
        // Both operands are checked even when the left one is rejected, so each side marks its own
        // unsupported parts. The AND itself is accepted only when both sides are, without
        // consulting the base class.
        if (condition instanceof AndCondition) {
            // (n1 OP n2) AND (n3 OP n4)
            AndCondition nc = (AndCondition)condition;

            boolean leftAllowed = allowsCondition(nc.getLeft(), tab);
            boolean rightAllowed = allowsCondition(nc.getRight(), tab);

            if (leftAllowed && rightAllowed)
                return true;

            return false;

        } else if (condition instanceof Comparison) {
            //IdState IN (0,1,3,4,5,6)
            Comparison cond = (Comparison)condition;
            // Any IN comparison is refused here, before the column filter lookup, and only its
            // right-hand list is marked.
            ComparisonOperator op  = cond.getOperator();
            // Don't delegate queries having the IN operator in the  WHERE clause
            if(op == ComparisonOperator.IN) {
            	markUnsupported(cond.getRight(), ClauseType.Where);
                return false;
            }

            //Validate param against the allowed param values.
            String param = "";
            String colName = "";

            ComparisonOperator jt = cond.getOperator();
            // Column and literal may appear in either order. param and colName stay empty strings
            // when neither pattern matches, for example column against column.
            if (cond.getLeft() instanceof SqlColumn && cond.getRight() instanceof SqlLiteral) {
                param = ((SqlLiteral)cond.getRight()).getValue().asString((String) null);
                colName = ((SqlColumn)cond.getLeft()).getName();

            } else if (cond.getRight() instanceof SqlColumn && cond.getLeft() instanceof SqlLiteral) {
                param = ((SqlLiteral)cond.getLeft()).getValue().asString((String) null);
                colName = ((SqlColumn)cond.getRight()).getName();

            } else if (cond.getLeft() instanceof SqlColumn && cond.getRight() instanceof SubQuery) {
                // Don't delegate queries having operator and ...
                // IN (SELECT ....) in the WHERE clause
                markUnsupported((Comparison)condition, ClauseType.Where);
                return false;

            }

            // Filters are keyed by lowercase "table.column": table Messages with column Subject
            // gives messages.subject. A comparison with no entry goes straight to the base check.
            ColumnFilter af = (ColumnFilter)GraphTableMetadata.getColumnFilters().get(currentTable.getName().toLowerCase() + "." + colName.toLowerCase());
            if (af != null && colName != null) {
                switch (jt)
                {
                    case LIKE:
                        // LIKE is delegated only as a prefix match. abc% passes if the filter
                        // allows LIKE, while %abc or abc is marked unsupported.
                        if (param == null || param.endsWith("%")) {
                            if (!ColumnMapper.allowsOperator(af.operators, jt)) {
                                markUnsupported((Comparison)condition, ClauseType.Where);
                                return false;
                            }
                        } else {
                            markUnsupported((Comparison)condition, ClauseType.Where);
                            return false;
                        }
                        break;
                    case EQUAL:
                    case BIGGER:
                    case SMALLER:
                    case BIGGER_EQUAL:
                    case SMALLER_EQUAL:
                            if (!ColumnMapper.allowsOperator(af.operators, jt)) {
                                markUnsupported((Comparison)condition, ClauseType.Where);
                                return false;
                            }
                        break;
                    case IS:
                        // IS is delegated only when param is null and the filter allows IS.
                        if (param == null) {
                            if (!ColumnMapper.allowsOperator(af.operators, jt)) {
                                markUnsupported((Comparison)condition, ClauseType.Where);
                                return false;
                            }
                        } else {
                            markUnsupported((Comparison)condition, ClauseType.Where);
                            return false;
                        }
                        break;
                    // Any operator not listed above is never delegated for a filtered column.
                    default:
                        markUnsupported((Comparison)condition, ClauseType.Where);
                        return false;
                }
            }
        }

        // Reached by comparisons that passed the filter checks, by comparisons on columns without
        // a filter entry, and by conditions that are neither AND nor Comparison.
        return super.allowsCondition(condition, tab);
    }

    /**
     * Each listed table and column pair returns an Ultimate edition requirement with count 1, and
     * RoomLists needs it for any column. For example, a filter on events.calendarId takes the
     * first branch. Pairs not listed fall back to the base requirement.
     */
    @Override
    protected Object getRequiredLicense(Comparison nn, TableDefinition gt, String colName)
            throws EngineException {
        // Filters that require an Ultimate license.
        String tableName = gt.getName();
        if(OsUtils.sameText("events", tableName) && OsUtils.sameText(colName, "calendarId"))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("events", tableName) && OsUtils.sameText(colName, "GroupId"))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("events", tableName) && OsUtils.sameText(colName, "UserId"))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("calendars", tableName) && OsUtils.inList(new String[]{"calendarGroupId","userId","groupid"}, colName, true))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("messages", tableName) && OsUtils.inList(new String[]{"parentFolderId","userId","Id"}, colName, true))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("messageattachments", tableName) && OsUtils.inList(new String[]{"messageId","userId"}, colName, true))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("eventattachments", tableName) && OsUtils.sameText(colName,"eventId"))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("calendarview", tableName) && OsUtils.sameText(colName,"calendarid"))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("extendedproperties", tableName) && OsUtils.sameText(colName,"id"))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.inList(new String[]{"calendargroups","contacts"}, tableName, true) && OsUtils.sameText(colName,"userId"))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("groupmembers", tableName) && OsUtils.sameText(colName,"groupId"))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("mailfolders", tableName) && OsUtils.inList(new String[]{"id","parentfolderid","userid"}, colName, true))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("roomlists", tableName))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        else if(OsUtils.sameText("rooms", tableName) && OsUtils.sameText(colName,"emailaddress"))
        {
        	return new LicenseRequirement(LicenseRequirement.Edition.Ultimate, 1);
        }
        return super.getRequiredLicense(nn, gt, colName);
    }

}
