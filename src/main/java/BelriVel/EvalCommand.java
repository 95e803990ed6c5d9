package BelriVel;
public class EvalCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("eval","rsb:eval","api:eval","arc:eval"); public EvalCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
