/*
 * A SAP HANA SQL dialect. It recognizes its own connection URLs and returns an empty quote string.
 * Before a replacing copy, it runs a statement built from a TableDefinition of the target table
 * whenever that table has columns.
 */
package BelriVel;

public class SapHanaConnector extends BaseDialect {
	public SapHanaConnector(ConnectionProperties config) {
		super(config);
	}
	@Override
	public String getDialectName() {
		return "SAPHana";
	}
	
	public static boolean acceptsUrl(String url) {
		if (OsUtils.isNullOrEmpty(url)) return false;
		// Matches, ignoring case, a "SAPHana" prefix or the driver class name; a null or empty URL
		// is rejected.
		return OsUtils.startsWithIgnoreCase(url, "SAPHana") || OsUtils.startsWithIgnoreCase(url, "cdata.jdbc.saphana.SAPHANADriver");
	}

	@Override
	public String getQuoteString(boolean dq) throws Exception {
		return "";
	}

	@Override
	public void validateTable(Query table, boolean insert) throws Exception {
		// exists becomes true only when the column lookup succeeds and returns at least one
		// column; in every other case no statement runs.
		boolean exists = false;
		try {
			ColumnInfo[] columns = getColumns(table.getCatalog(), 	table.getSchema(), table.getName(), 
					null);
			if (columns != null && columns.length > 0) exists = true;
		} catch(Exception e) {
			// a failed lookup is treated as a missing table
		}
		if (exists) {
			TableDefinition drop = new TableDefinition(null);
			drop.setTable(table);
			SqlBuilder sql = SqlBuilder.create();
			sql.append(drop);
			ExecuteRequest request = new ExecuteRequest(
					NativeQuery.fromSql(sql.getText()), 1);
			execute(request, null, 0);
		}
	}
	@Override
	public Query copyTable(Query from, Query to, boolean replace, ExecOptions options) 
	throws Exception {
		// The replace step is handled here by validateTable, so the base copy is always called
		// with replace set to false.
		if (replace)	validateTable(to, true);
		return super.copyTable(from, to, false, options);
	}
}
