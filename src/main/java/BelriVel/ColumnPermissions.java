package BelriVel;

/** Marks the columns of the Graph tables that the service sets itself as read-only: Id, ChangeKey and the creation and change times. */
public class ColumnPermissions {

    public static void apply(String table, String column, ActionContext ctx) {
        if (StringUtil.contains(new String[] { "Id", "ChangeKey", "CreatedDateTime", "LastModifiedDateTime" }, column, true))
            ctx.setProperty("IsReadOnly", "true");
    }
}
