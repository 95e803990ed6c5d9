package BelriVel;
public class NotEqualsCondition extends ElseHostCommand { static final SchemeEndpoints NOTEQUALS_TYPE=new SchemeEndpoints("notequals","rsb:notequals","api:notequals","arc:notequals"); public NotEqualsCondition(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
