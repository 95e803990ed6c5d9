package BelriVel;

import java.util.HashMap;

/** The table an operation's input names: its field map, its definition and the connection's properties. */
public class TableMeta {
    private final ActionContext ctx;
    private final String table;
    private final HashMap fieldMap = new HashMap();

    public TableMeta(ActionContext ctx, String table) {
        this.ctx = ctx;
        this.table = table;
    }

    public HashMap getFieldMap() {
        return fieldMap;
    }

    public TableSchema getTableDefinition() throws ServiceException {
        // Resolved again on every call, not cached.
        return ColumnMapper.resolveTable(ctx, table);
    }

    public String getValue(String name) {
        // The connection is looked up in the context on each call; without one every property is
        // null.
        EngineConnection connection = (EngineConnection) ctx.getObject("connection");
        return connection == null ? null : connection.getProperty(name);
    }
}
