/*
 * Wraps a query body as an expression node. Visitors receive it through visit, and it reports no
 * row set, false for isTrueFor at any position, and empty type info with or without parameters.
 */
package BelriVel;

/**
 * Expression node that wraps a query.
 */
public final class WrappedQueryExpression extends FunctionNode implements SubQuery {
	// the query to be wrapped
	private final QueryBody query;

	public WrappedQueryExpression( QueryBody query) {
		this.query = query;
	}

	@Override
	public void accept( AstVisitor visitor) throws Exception {
		visitor.visit( this);
	}

	@Override
	public boolean isRowSet() {
		return false;
	}
	
	@Override
	public boolean isTrueFor(boolean anyPos) {
		return false;
	}

	@Override
	public ExprNode getTypeInfo() {
		return ExprNode.empty();
	}
	
	@Override
	public ExprNode getTypeInfo(boolean withParm) {
		return ExprNode.empty();
	}

	public QueryBody getQuery() {
		return query;
	}

	@Override
	public Object clone() {
		// Clones the wrapped query with its own clone instead of sharing it with the copy. A null
		// query stays null.
		QueryBody objClone = query != null? ( QueryBody) query.clone() : null;
		return new WrappedQueryExpression( objClone);
	}
}
