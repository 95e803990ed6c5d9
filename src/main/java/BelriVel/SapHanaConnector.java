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
		return OsUtils.startsWithIgnoreCase(url, "SAPHana") || OsUtils.startsWithIgnoreCase(url, "cdata.jdbc.saphana.SAPHANADriver");
	}

	@Override
	public String getQuoteString(boolean dq) throws Exception {
		return "";
	}

	@Override
	public void validateTable(Query table, boolean insert) throws Exception {
		boolean t = false;
		try {
			ColumnInfo[] cs = getColumns(table.getCatalog(), 	table.getSchema(), table.getName(), 
					(String)null);
			if (cs != null && cs.length > 0) t = true;
		} catch(Exception e) {
			// a failed lookup is treated as a missing table
		}
		if (t) {
			TableDefinition rc = new TableDefinition(null);
			rc.setTable(table);
			SqlBuilder sql = SqlBuilder.create();
			sql.append(rc);
			ExecuteRequest er = new ExecuteRequest(
					NativeQuery.fromSql(sql.getText()), 1);
			execute(er, null, 0);
		}
	}
	@Override
	public Query copyTable(Query from, Query to, boolean info, ExecOptions options) 
	throws Exception {
		if (info)	validateTable(to, true);
		return super.copyTable(from, to, false, options);
	}
}
