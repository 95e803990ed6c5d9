/*
 * Expression node holding a negation flag, an operand and two clause bundles, of which the second
 * may be null. It reports itself as never constant and as variant-typed. setOperand has an empty
 * body, so the operand set in the constructor stays in place.
 */
package BelriVel;

public final class CompoundExpression extends DataSource
{
	private final ClauseBundle first;
	private final ClauseBundle second;
	private final DataSource operand;
	private final boolean negated;

	public CompoundExpression(boolean negated, DataSource operand, ClauseBundle first, ClauseBundle second)
	{
		this.negated = negated;

		this.operand = operand;

		this.first = first;
		this.second = second;
	}
	
	@Override
	public boolean isConstant()
	{
		return false;
	}

	@Override
	public ExprNode getType() 
	{
		return ExprNode.variant();
	}

	@Override
	public Object clone()
	{
		// Deep copy: operand and first are cloned without a null check, so both must be non-null,
		// while second is cloned only when present.
		return new CompoundExpression(negated, (DataSource)operand.clone(), (ClauseBundle)first.clone(), 
			(second != null ? (ClauseBundle)second.clone() : null));
	}

	@Override
	protected void setOperand(DataSource operand)
	{
		
	}

	public boolean isNegated() 
	{
		return negated;
	}

	public ClauseBundle getSecond() 
	{
		return second;
	}

	public ClauseBundle getFirst() 
	{
		return first;
	}

	public DataSource getOperand() 
	{
		return operand;
	}	
}
