package BelriVel;
public class CallCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("include","rsb:include","api:include","arc:include"); public CallCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
