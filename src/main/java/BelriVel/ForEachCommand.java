package BelriVel;
public class ForEachCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("foreach","rsb:foreach","api:foreach","arc:foreach"); public ForEachCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
