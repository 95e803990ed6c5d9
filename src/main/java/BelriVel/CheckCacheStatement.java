package BelriVel;

import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The statement of CHECKCACHE: a comparison of a table with its cached copy. Its rows are those that differ, by
 * their key columns (all columns for a table without keys): Missing from the cache, Changed (with the names of the
 * columns that differ), or Extra in the cache.
 */
public class CheckCacheStatement extends BaseStatement {

    @Override
    public Plan createPlan() throws Exception {
        ReplicateCommand command = (ReplicateCommand) query.getStatement();
        Plan live = getEngine().plan(new ExecuteRequest(new NativeQuery(command.getSource()), parameters, null, null));
        ExecutionContext cache = BaseDialect.create(connection);
        try {
            final ColumnInfo[] columns = live.getColumns();
            List<Integer> keys = new ArrayList<Integer>();
            for (int i = 0; i < columns.length; i++)
                if (columns[i].isKey())
                    keys.add(i);
            if (keys.isEmpty())
                for (int i = 0; i < columns.length; i++)
                    keys.add(i);
            LinkedHashMap<String, Object[]> cached = new LinkedHashMap<String, Object[]>();
            Plan rows = cache.fetchRows(cache.openCursor(new ExecuteRequest(NativeQuery.parse("SELECT * FROM " + command.getQuery().toSqlString('[', ']')), 1)), null, 0);
            while (rows.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++) {
                    int at = StatementEvents.findColumn(rows.getColumns(), columns[i].getName(), 0);
                    row[i] = at < 0 ? null : rows.getValue(at);
                }
                cached.put(key(row, keys), row);
            }
            rows.close();
            final List<Object[]> out = new ArrayList<Object[]>();
            while (live.next()) {
                Object[] row = new Object[columns.length];
                for (int i = 0; i < columns.length; i++)
                    row[i] = live.getValue(i);
                Object[] copy = cached.remove(key(row, keys));
                String differences = "";
                for (int i = 0; copy != null && i < columns.length; i++)
                    if (!String.valueOf(row[i]).equals(String.valueOf(copy[i])))
                        differences += (differences.isEmpty() ? "" : ", ") + columns[i].getName();
                if (copy == null || !differences.isEmpty())
                    out.add(report(row, keys, copy == null ? "Missing" : "Changed", differences));
            }
            for (Object[] copy : cached.values())
                out.add(report(copy, keys, "Extra", ""));
            final ColumnInfo[] result = new ColumnInfo[keys.size() + 2];
            for (int i = 0; i < keys.size(); i++)
                result[i] = columns[keys.get(i)].renamed(i + 1, columns[keys.get(i)].getName());
            result[keys.size()] = new ColumnInfo(keys.size() + 1, "", "", "", "Status", Types.VARCHAR, 0, 0, 0, 0, false, true, false, true, true, false, false, "", null, null);
            result[keys.size() + 1] = result[keys.size()].renamed(keys.size() + 2, "Differences");
            return new Plan() {
                private int position = -1;

                public ColumnInfo[] getColumns() {
                    return result;
                }

                public boolean next() {
                    return ++position < out.size();
                }

                public Object getValue(int index) {
                    return out.get(position)[index];
                }
            };
        } finally {
            live.close();
            cache.disconnect();
        }
    }

    private static String key(Object[] row, List<Integer> keys) {
        StringBuilder key = new StringBuilder();
        for (int k : keys)
            key.append(row[k]).append('\u0000');
        return key.toString();
    }

    private static Object[] report(Object[] row, List<Integer> keys, String status, String differences) {
        Object[] r = new Object[keys.size() + 2];
        for (int i = 0; i < keys.size(); i++)
            r[i] = row[keys.get(i)];
        r[keys.size()] = status;
        r[keys.size() + 1] = differences;
        return r;
    }
}
