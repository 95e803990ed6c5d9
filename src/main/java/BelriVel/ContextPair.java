package BelriVel;

/**
 * A holder class for both a source context and its target data source.
 */
public final class ContextPair
{
	/**
	 * Both references are set once at construction and are never checked for null.
	 */
	private final SourceContext source;
	private final DataSource target;

	/**
	 * @param source the source context
	 * @param target the target context
	 */
	public ContextPair(SourceContext source, DataSource target)
	{
		this.source = source;
		this.target = target;
	}

	/**
	 * @return the source context
	 */
	public SourceContext getSource()
	{
		return source;
	}

	/**
	 * @return the target context
	 */
	public DataSource getTarget()
	{
		return target;
	}
}
