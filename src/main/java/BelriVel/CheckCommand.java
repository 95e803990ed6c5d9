package BelriVel;
public class CheckCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("check","rsb:check","api:check","arc:check"); public CheckCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
