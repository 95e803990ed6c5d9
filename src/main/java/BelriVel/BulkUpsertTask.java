package BelriVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The statement of UPSERT INTO t [(columns)] query: each row of the query is upserted as UpsertTask does, its values
 * to the columns named, else to the columns of the query's names. The count is the sum of the rows written.
 */
public class BulkUpsertTask extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        BaseCommand upsert = query.getUpsert();
        Plan rows = SelectBuilder.evaluate(connection, upsert.getSelect(), null);
        List<String> names = upsert.getNames().isEmpty() ? null : upsert.getNames();
        StringBuilder columns = new StringBuilder(), marks = new StringBuilder();
        for (int i = 0; i < rows.getColumns().length; i++) {
            columns.append(i > 0 ? ", [" : "[").append(names == null ? rows.getColumns()[i].getName() : names.get(i)).append("]");
            marks.append(i > 0 ? ", ?" : "?");
        }
        NativeQuery one = NativeQuery.parse("UPSERT INTO [" + upsert.getName() + "] (" + columns + ") VALUES (" + marks + ")");
        int count = 0;
        while (rows.next()) {
            List<NamedParam> values = new ArrayList<NamedParam>();
            for (int i = 0; i < rows.getColumns().length; i++)
                values.add(new NamedParam("@p" + (i + 1), rows.getValue(i)));
            UpsertTask task = new UpsertTask();
            task.setConnection(connection);
            task.setQuery(one);
            task.setParameters(values);
            task.bindParameters();
            count += task.createPlan().getUpdateCount();
        }
        return Plan.ofCount(count);
    }
}
