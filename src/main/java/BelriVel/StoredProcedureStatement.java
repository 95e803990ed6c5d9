package BelriVel;

import java.util.Vector;

/**
 * The statement of EXEC and {call}: a call of a stored procedure. Its arguments, by name or by position, and the
 * statement's named parameters that are inputs of the procedure are its inputs; an input naming a temporary table
 * (Name#TEMP) gets its rows as an aggregate. The rows its script pushes are the rows of the result.
 */
public class StoredProcedureStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        // Only a parsed procedure call can run; any other statement is a syntax error that quotes
        // its SQL.
        if (!(query.getStatement() instanceof ProcedureCall))
            throw ErrorFactory.create(ErrorCategory.STMT, SqlMessages.format("Syntax error near [{0}].", query.getSql()));
        ProcedureCall call = (ProcedureCall) query.getStatement();
        ScriptTable procedure = ScriptTable.load(call.getName(), ".rsb");
        // A procedure without info has no inputs, so any argument then fails as an unknown input.
        Vector inputs = procedure.getInfo() == null ? new Vector() : procedure.getInfo().getInputs();
        DataMap input = new DataMap();
        for (int i = 0; i < call.getValues().size(); i++) {
            // An unnamed argument takes the input at its position; a named one is matched without
            // case and stored under the procedure's own spelling.
            String name = call.getNames().get(i) == null ? (i < inputs.size() ? ((OperationInfo.Field) inputs.get(i)).name : null)
                    : inputName(inputs, call.getNames().get(i));
            if (name == null)
                throw ErrorFactory.create(ErrorCategory.STMT, SqlMessages.format("The procedure [{0}] has no input [{1}].", call.getName(),
                        call.getNames().get(i) == null ? String.valueOf(i + 1) : call.getNames().get(i)));
            String value = valueOf(call.getValues().get(i));
            // An argument whose text is null leaves the input unset, so its default or required
            // check below applies.
            if (value != null)
                input.setValue(name, value);
        }
        for (NamedParam p : parameters) {
            // A leading @ is dropped from parameter names; parameters fill only inputs the
            // arguments left unset.
            String name = inputName(inputs, p.getName().startsWith("@") ? p.getName().substring(1) : p.getName());
            if (name != null && input.getValue(name) == null && p.getValue() != null)
                input.setValue(name, ExprNode.of(p.getValue()).getText(null));
        }
        for (Object o : inputs) {
            OperationInfo.Field field = (OperationInfo.Field) o;
            // The temporary table check runs before defaults, so a default is never read as a
            // table.
            if (TempTable.isTemp(input.getValue(field.name)))
                input.setValue(field.name, aggregate(input.getValue(field.name)));
            if (input.getValue(field.name) == null && field.attrs.get("default") != null)
                input.setValue(field.name, (String) field.attrs.get("default"));
            // Required is checked after defaults, so an input with a default never fails here.
            if (input.getValue(field.name) == null && "true".equalsIgnoreCase((String) field.attrs.get("required")))
                throw ErrorFactory.create(ErrorCategory.DATA_SOURCE, SqlMessages.format("The input [{0}] is required for procedure [{1}].", field.name, call.getName()));
        }
        Vector rows = procedure.read(connection, null, input);
        return new QueryAnalyzer(connection, null).analyze(procedure.getColumns(), rows).getPlan();
    }

    // The rows of a temporary table as the aggregate RecordSetParser reads: <rows><row><Column>value</Column>...</row></rows>.
    private String aggregate(String table) throws Exception {
        Plan plan = TempTable.get(connection, table, false).read(connection);
        StringBuilder xml = new StringBuilder("<rows>");
        // Null values are left out of the row, e.g. Id 1 with Name null gives
        // <row><Id>1</Id></row>.
        while (plan.next()) {
            xml.append("<row>");
            for (int i = 0; i < plan.getColumns().length; i++)
                if (plan.getValue(i) != null)
                    xml.append('<').append(plan.getColumns()[i].getName()).append('>').append(StringUtil.escape(String.valueOf(plan.getValue(i))))
                            .append("</").append(plan.getColumns()[i].getName()).append('>');
            xml.append("</row>");
        }
        return xml.append("</rows>").toString();
    }

    // The input of that name as the procedure writes it; null when it has none.
    private static String inputName(Vector inputs, String name) {
        for (Object o : inputs)
            if (((OperationInfo.Field) o).name.equalsIgnoreCase(name))
                return ((OperationInfo.Field) o).name;
        return null;
    }

    private static String valueOf(DataSource value) {
        // Evaluates in a fresh context with no columns; the previous context comes back even when
        // evaluation throws.
        QueryContext previous = new QueryContext(null, new ColumnInfo[0], null).enter();
        try {
            return value.toExprNode().getText(null);
        } finally {
            QueryContext.restore(previous);
        }
    }
}
