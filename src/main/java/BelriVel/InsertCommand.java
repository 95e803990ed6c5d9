/*
 * Turns a parsed INSERT statement into one item request and submits it. execute fills the base
 * class's requestParams with the server, folder and one group of field entries for each supplied
 * column. It checks the SendMeetingInvitations option, applies impersonation and passes itself as
 * the callback. onResult then writes the output rows from the response. execute must run first,
 * because onResult writes through the context that execute stores.
 */
package BelriVel;

import java.util.Hashtable;

public class InsertCommand extends ExchangeItemQuery implements CommandInterface, ParameterizedOperation {

    /**
     * Set by execute so that onResult, which is called later with the response, writes its rows to
     * the same context.
     */
    private ActionContext context;

    @Override
    public void execute(ActionContext context) throws ConnectorException {
        this.context = context;
        // The base-class fields read below (tableName, connection, requestParams, statementRunner,
        // query, tableRef) are only read after this call.
        initialize(context, true);
        RecordSet results = this.context.getRecordSet();

        // params to resultset
        results.setValue("query:table", tableName);
        results.setValue("connectionobject", connection.getValue("connectionobject"));
        requestParams.setValue("url", this.context.getSetting("server"));

        // store folder name
        requestParams.setValue("foldername", tableName.toLowerCase());

        requestParams.setValue("folderid", statementRunner.getFolderId());

        // determine all the column names we are using
        StringBuilder columnHeaders = new StringBuilder();
        statementRunner.collectColumns(columnHeaders, query.getStatement().getColumns());

        Hashtable columns = statementRunner.getColumnValues();
        // An empty column map means the statement gave no values, so nothing is submitted.
        if (columns.size() == 0) {
            throw ErrorMessageBuilder.toException(new MessageBuilder.Builder()
                    .message("You must specify column(s) to insert").build());
        }

        if (columns.containsKey("SendMeetingInvitations")) {
            // Matching ignores case, and the value is sent in canonical casing; for example
            // "SENDTONONE" is sent as "SendToNone". Any other value throws before the request is
            // built.
            String sendInvitationsOrCancellations = ((String) columns.get("SendMeetingInvitations")).toLowerCase();
            if (sendInvitationsOrCancellations.equals("sendtonone")) {
                requestParams.setValue("sendmeetinginvitations", "SendToNone");
            } else if (sendInvitationsOrCancellations.equals("sendonlytoall")) {
                requestParams.setValue("sendmeetinginvitations", "SendOnlyToAll");
            } else if (sendInvitationsOrCancellations.equals("sendtoallandsavecopy")) {
                requestParams.setValue("sendmeetinginvitations", "SendToAllAndSaveCopy");
            } else {
                throw ErrorMessageBuilder.toException(new MessageBuilder.Builder()
                        .message("Accepted values for SendMeetingInvitations are SendToNone, SendOnlyToAll, and SendToAllAndSaveCopy.")
                        .build());
            }
        }

        // add query parameters for passing the insert to the connection
        for (ColumnInfo col : tableRef.getColumns()) {
            // The loop walks the table's column list, not the statement's. A supplied column that
            // the table does not define is not sent, and fields go out in table-definition order.
            String colName = col.getName();
            if (columns.containsKey(colName)) {
                // update query requestParams

                if (indexOfIgnoreCase(impersonationFields, colName) != -1) {
                    // Columns named in impersonationFields (matched ignoring case) are not sent as
                    // item fields.
                    continue;
                } else {
                    String colXPath = col.getAttribute("other:XPath");
                    if (!OsUtils.isEmpty(colXPath) && colXPath.indexOf('#') > -1) {
                        // strip any '#' characters from the path
                        colXPath = colXPath.replace("#", "");
                    }
                    if (OsUtils.isEmpty(colXPath)) {
                        // With no configured XPath, the path is the folder path plus the column
                        // name, for example folderPathFor(tableName) + "/Subject".
                        colXPath = folderPathFor(tableName) + "/" + colName;
                    }
                    // Each sent column sets the same four "#"-suffixed keys together. A missing
                    // FieldIndex attribute is sent as an empty string.
                    requestParams.setValue("fieldotherxpath#", colXPath);
                    requestParams.setValue("fieldotherindex#",
                            OsUtils.coalesce(col.getAttribute("other:FieldIndex"), ""));
                    requestParams.setValue("fieldname#", colName);
                    requestParams.setValue("fieldvalue#", (String) columns.get(colName));
                }
            }
        }
        applyImpersonation();

        entries.clear();

        // The setting defaults to false. When it is on, a non-empty customfolderid on the table
        // replaces the folderid taken earlier from statementRunner.
        if (OsUtils.toBoolean(connection.getValue("showcustomfoldersastables"), false)) {
            SourceRow ti = ColumnMapper.lookupTable(connection, tableName, false);
            String folderId = ti.getAttribute("other:customfolderid");
            if (!OsUtils.isEmpty(folderId)) {
                // Override value in request params
                requestParams.setValue("folderid", folderId);
            }
        }

        // Passing this as the callback routes the response to onResult.
        context.submit(new ItemRequest(), requestParams, this);
    }

    // No command text is used for inserts
    @Override
    public String getCommandText() {
        return "";
    }

    @Override
    public void onResult(
            RecordSet results) throws ConnectorException {
        context.addOutput("@affectedrows", "1");
        context.commitRow();

        if (!OsUtils.isEmpty(results.getValue("ItemId"))) {
            context.addOutput("ItemId", results.getValue("ItemId"));
            context.commitRow();
        }
    }
}
