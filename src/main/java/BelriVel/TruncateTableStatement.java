/*
 * Parses "TRUNCATE [TABLE] name [WITH (PARTITIONS (n [TO m], ...))]" followed by options. The
 * statement keeps the table's full name and an optional partition list of numeric tokens, single
 * or ranged. appendTo writes only the full name. clone goes through copyFrom, which clones the
 * partition list.
 */
package BelriVel;

public class TruncateTableStatement extends RecordSource {
	/**
	 * Stays null when no WITH clause is present.
	 */
	private ExprList <NamedValue> partitions = null;

	public TruncateTableStatement(ParserContext ctx) {
		super(ctx);
	}
	
	@Override
	public void appendTo (AstVisitor visitor) throws Exception {
		visitor.write (fullName);
	}
	
	public TruncateTableStatement(ExchangeStreamReader fsr, ParserContext ctx) throws Exception {
		super(ctx);
		fsr.expect("TRUNCATE");
		Token t = fsr.peekItem();
		if (t.isKeyword("TABLE"))
			fsr.nextItem();
		parseTableName(fsr);
		parsePartitions(fsr);
		ParserHelper.parseOptions(this, fsr);
	}
	public ExprList<NamedValue> getPartitions()
	{
		return this.partitions;
	}

	@Override
	public Object clone()
	{
		TruncateTableStatement copy = new TruncateTableStatement(null);
		copy.copyFrom(this);
		return copy;
	}

	@Override
	protected void copyFrom(RecordSource source) {
		super.copyFrom(source);
		TruncateTableStatement other = (TruncateTableStatement)source;
		this.partitions = (other.partitions == null) ? null : (ExprList<NamedValue>)other.partitions.clone();
	}
	
	private void parseTableName(ExchangeStreamReader fsr) throws Exception {
		Token t = fsr.peekItem();
		if (t.isEnd()) {
			throw fsr.findError(SqlMessages.format("Expected table name but statement ended prematurely."));
		}
		Query query = ParserHelper.parseQuery(fsr, getContext());
		this.name = query.getName();
		// The full name is rebuilt as SQL from the parsed table, schema and name.
		this.fullName = Query.of(query.getTableName(), query.getSchema(), this.name).toSqlString();
	}
	private void parsePartitions(ExchangeStreamReader fsr) throws Exception {
		Token t = fsr.peekItem();
		if (!t.isKeyword("WITH")) {
			return;
		}
		fsr.nextItem();
		fsr.expect("(");
		fsr.expect("PARTITIONS");
		fsr.expect("(");

		this.partitions = new ExprList <NamedValue> ();
		String val;
		// Example: "WITH (PARTITIONS (1, 3 TO 5))" yields a value "1" and a range "3" to "5".
		// After the last value, two closing parentheses are required.
		while (true) {
			val = parseValue(fsr);
			t = fsr.peekItem();
			if (t.isKeyword("TO")) {
				fsr.nextItem();
				String rangeEnd = parseValue(fsr);
				this.partitions.add(new NamedValue (val, rangeEnd));
			} else {
				this.partitions.add(new NamedValue (val));
			}
			t = fsr.peekItem();
			if (!t.isKeyword(",")) {
				fsr.expect(")");
				fsr.expect(")");
				return;
			}
			fsr.nextItem();
		}
	}
	private String parseValue(ExchangeStreamReader fsr) throws Exception {
		Token t = fsr.peekItem();
		if (t.isEnd()) {
			throw fsr.findError(SqlMessages.format("Expected value but statement ended prematurely."));
		}
		// Only number tokens are accepted as partition values.
		if (t.type != TokenType.Number) {
			throw fsr.findError(SqlMessages.format("Unexpected token encountered: [{0}].", new Object[] { t.text }));
		}
		fsr.nextItem();
		return t.text;
	}
}
