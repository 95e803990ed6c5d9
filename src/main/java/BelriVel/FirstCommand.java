package BelriVel;
public class FirstCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("first","rsb:first","api:first","arc:first"); public FirstCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
