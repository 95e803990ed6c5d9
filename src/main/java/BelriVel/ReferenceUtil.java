package BelriVel;

import java.util.ArrayList;

/** The references between the tables of the Graph schema, and the connection settings of a Graph request. */
public class ReferenceUtil {

    /** Gives the request the connection's OAuth access token (OAuthToken), sent as a bearer token. */
    public static void applySettings(RsbItem params, EngineConnection settings) throws EngineException {
        String token = OAuthToken.find(settings);
        // With no token found, the request is sent without one.
        if (token != null)
            params.put("token", token);
    }

    /**
     * The column whose value the table's ExpansionUrl takes: the column that references another table; for a table
     * whose ExpansionUrl names no column (GroupMembers: members), its groupId. Null when there is none.
     */
    public static ColumnInfo getReferenceColumn(EngineConnection connection, String table) throws ServiceException {
        TableSchema def = ColumnMapper.getTableDefinition(connection, table);
        // A missing table definition is treated as a table with no columns.
        for (ColumnInfo c : def == null ? new ColumnInfo[0] : def.getColumns())
            if (!OsUtils.isNullOrEmpty(c.getAttribute("references")))
                return c;
        SourceRow row = ColumnMapper.getTemplates(connection, connection.getCatalog(), connection.getSchema(), table, true, false);
        String url = row == null ? null : row.getValue("other:ExpansionUrl");
        // A URL with a placeholder yields null. Only a URL with none falls back to groupId. The
        // result is also null with no template row or no definition.
        return url == null || url.contains("{") || def == null ? null : def.getColumn("groupId");
    }

    /**
     * The column of the table that references another table; null when there is none. The groupId of GroupMembers
     * (its ExpansionUrl, members, is read under a group: groups/{id}/members) references Groups.
     */
    public static ColumnInfo getColumnInfo(ConnectionProperties settings, String table) throws ServiceException {
        ColumnInfo c = getReferenceColumn((EngineConnection) settings, table);
        // A column that already names its referenced table is returned as it is.
        if (c == null || c.getReferencedTable() != null)
            return c;
        // The attributes are copied, so the column from the definition keeps its own. Only the
        // copy gets references set to Groups.Id.
        java.util.Hashtable attributes = new java.util.Hashtable(c.getAttributes());
        attributes.put("references", "Groups.Id");
        return new ColumnInfo(0, c.getCatalog(), c.getSchema(), c.getTable(), c.getName(), c.getSqlType(), 0, 0, 0, 0, false, true, false, true,
                true, false, false, c.getDescription(), attributes, null);
    }

    /** Whether a query of a user's items must name the user, as when signed in as an application: not in this build. */
    public static boolean isUserScoped(ConnectionProperties settings) {
        return isDelegated((EngineConnection) settings);
    }

    /** Whether the connection signs in as an application rather than a user: not in this build, which signs in as a user. */
    public static boolean isDelegated(EngineConnection connection) {
        return false;
    }

    /** The references are read from the tables' columns: nothing to prepare. */
    public static void initialize(SchemaContext schema, EngineConnection source) {
    }

    /**
     * The table, of those of the indexes, that a navigation property of the type leads to: the one named after the
     * type and property (MessageAttachments for message.attachments), else after the property; "" when none is.
     */
    public static String resolveReference(String navigation, String type, SourceRow[] rows, ArrayList<Integer> indexes) {
        // The type-and-property name is tried against every row before the property alone.
        // Matching is by containment, ignoring case, so the first row containing the name wins.
        for (String name : new String[] { type + navigation, navigation })
            for (int i : indexes)
                if (StringUtil.containsIgnoreCase(rows[i].getName(), name))
                    return rows[i].getName();
        return "";
    }
}
