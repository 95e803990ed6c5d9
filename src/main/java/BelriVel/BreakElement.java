/*
 * Turns a break tag into a script command that accepts no attributes. When executed, it records
 * its line, pushes itself on the context stack and throws BreakException, popping itself in the
 * finally block before the exception leaves.
 */
package BelriVel;

public class BreakElement implements Command
{
	static final TagNames NAMES = new TagNames("break", "rsb:break", "api:break", "arc:break");

	private String name = null;
	private ElementNode element;

	public BreakElement(ElementNode e) throws ParseException
	{
		element = e;		
		
		name = NAMES.resolveTagName(e);

		// A null or empty attribute map is accepted; any attribute at all makes construction fail.
		if(e.attributes == null || e.attributes.size() == 0)
		{
		}
		else
		{
			throw new ParseException(getName(), getName() + " should not have any attributes.", element);
		}

	}

	@Override
	public void execute(ScriptExecutionContext ctxt) throws EngineException
	{
		ctxt.setCurrentLine(element.line);
		ctxt.push(this);
		try
		{
			throw new BreakException(element);
		}
		finally
		{
			ctxt.pop(this);
		}
	}

	public String getName()
	{
		return name;
	}
}
