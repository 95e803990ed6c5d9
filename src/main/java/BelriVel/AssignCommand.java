package BelriVel;
public class AssignCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("set","rsb:set","api:set","arc:set"); public AssignCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
