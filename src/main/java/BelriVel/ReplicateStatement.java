package BelriVel;

import java.util.ArrayList;
import java.util.List;

/**
 * The statement of REPLICATE: a copy of a table in another database. The rows of the query, read through the
 * engine, are copied into the table of the target that CacheConnection names: merged by their key columns, or
 * replacing the table's rows when they have none. Its update count is the number of rows copied.
 */
public class ReplicateStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        ReplicateCommand command = (ReplicateCommand) query.getStatement();
        Plan rows = getEngine().plan(new ExecuteRequest(new NativeQuery(command.getSource()), parameters, null, null));
        ExecutionContext target = BaseDialect.create(connection);
        try {
            List<String> keys = new ArrayList<String>();
            for (ColumnInfo c : rows.getColumns())
                if (c.isKey())
                    keys.add(c.getName());
            ExecOptions options = new ExecOptions();
            options.options = 1;
            options.flags = 1;
            options.keyColumns = keys.toArray(new String[keys.size()]);
            options.mode = mode(options.keyColumns);
            return Plan.ofCount(target.createCommandHandler(rows, command.getQuery(), options).rowCount);
        } finally {
            rows.close();
            target.disconnect();
        }
    }

    /** Merges by the keys, when there are some. */
    protected int mode(String[] keyColumns) {
        return keyColumns.length > 0 ? 1 : 0;
    }
}
