package BelriVel;
public class ContinueCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("continue","rsb:continue","api:continue","arc:continue"); public ContinueCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
