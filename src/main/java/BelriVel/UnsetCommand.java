package BelriVel;
public class UnsetCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("unset","rsb:unset","api:unset","arc:unset"); public UnsetCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
