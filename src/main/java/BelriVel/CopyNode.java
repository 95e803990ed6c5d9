package BelriVel;
public class CopyNode implements Command { static final SchemeEndpoints NAME_TYPE=new SchemeEndpoints("setc","rsb:setc","api:setc","arc:setc"); public CopyNode(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
