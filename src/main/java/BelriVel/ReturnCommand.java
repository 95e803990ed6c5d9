package BelriVel;
public class ReturnCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("return","rsb:return","api:return","arc:return"); public ReturnCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
