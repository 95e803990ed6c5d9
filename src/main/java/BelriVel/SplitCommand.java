package BelriVel;
public class SplitCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("split","rsb:split","api:split","arc:split"); public SplitCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
