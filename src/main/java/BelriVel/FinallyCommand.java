package BelriVel;
public class FinallyCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("finally","rsb:finally","api:finally","arc:finally"); public FinallyCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
