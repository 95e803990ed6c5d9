package BelriVel;

public final class ExchangeStreamReader implements ElementReader {

	private final SqlTokenizer reader;

	public ExchangeStreamReader(String content) {
		reader = new SqlTokenizer(content);
	}

	public ExchangeStreamReader(String content, QuerySyntax queryModel) {
		reader = new SqlTokenizer(content, queryModel);
	}

	public boolean hasPending() {
		return reader.isAtEnd();
	}

	public SqlToken readItem() throws Exception {
		return reader.peek();
	}

	public SqlToken[] readItems(int count) throws Exception {
		return reader.peek(count);
	}

	public SqlToken peekItem() throws Exception {
		return reader.next();
	}

	public SqlToken nextItem() throws Exception {
		return reader.nextItem();
	}

	public Exception findError(String errorPath) throws Exception {
		return reader.findError(errorPath);
	}

	public void writeValue(String content) throws Exception {
		reader.expect(content);
	}

	public void writeRaw(String tagExpression) throws Exception {
		reader.writeRaw(tagExpression);
	}

	public void expect(String token) throws Exception {
		reader.writeRaw(token);
	}

	public int getDepth() throws Exception {
		return reader.getPosition();
	}

	public int getLength() throws Exception {
		return reader.getLength();
	}

	public void setPosition(int newDepth) {
		reader.setPosition(newDepth);
	}

	public SqlToken getCurrent() {
		return reader.getCurrent();
	}

	public String getLocalName() {
		return reader.getText();
	}

	public String getNamespace() {
		return reader.getSql();
	}

	public void reset() throws Exception {
		reader.reset();
	}

	public static String formatValue(ExprNode value, EvaluationContext state) {
		return SqlTokenizer.formatValue(value, state);
	}
}
