/*
 * Adapts a SqlTokenizer to the ElementReader interface by passing every call straight to one
 * tokenizer made in the constructor, with or without a query syntax. Peeking, advancing, position
 * changes and reset all act on that single tokenizer's cursor, so callers share its state.
 * formatValue forwards to the tokenizer's static formatter.
 */
package BelriVel;

public final class ExchangeStreamReader implements ElementReader {

	private final SqlTokenizer reader;

	public ExchangeStreamReader(String content) {
		reader = new SqlTokenizer(content);
	}

	public ExchangeStreamReader(String content, QuerySyntax queryModel) {
		reader = new SqlTokenizer(content, queryModel);
	}

	public boolean isAtEnd() {
		return reader.isAtEnd();
	}

	public SqlToken peekItem() throws Exception {
		return reader.peek();
	}

	public SqlToken[] peekItems(int count) throws Exception {
		return reader.peek(count);
	}

	public SqlToken nextItem() throws Exception {
		return reader.next();
	}

	public Exception findError(String errorPath) throws Exception {
		return reader.findError(errorPath);
	}

	public void expect(String token) throws Exception {
		reader.expect(token);
	}

	public int getPosition() throws Exception {
		return reader.getPosition();
	}

	public int getLength() throws Exception {
		return reader.getLength();
	}

	public void setPosition(int position) {
		reader.setPosition(position);
	}

	public SqlToken getCurrent() {
		return reader.getCurrent();
	}

	public String getText() {
		return reader.getText();
	}

	public String getSql() {
		return reader.getSql();
	}

	public void reset() throws Exception {
		reader.reset();
	}

	public static String formatValue(ExprNode value, EvaluationContext state) {
		return SqlTokenizer.formatValue(value, state);
	}
}
