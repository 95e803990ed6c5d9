package BelriVel;
public class ThrowCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("throw","rsb:throw","api:throw","arc:throw"); public ThrowCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
