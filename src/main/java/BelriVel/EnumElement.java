package BelriVel;
public class EnumElement implements Command { static final SchemeEndpoints ENUM_TYPE=new SchemeEndpoints("enum","rsb:enum","api:enum","arc:enum"); public EnumElement(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
