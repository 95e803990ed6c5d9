package BelriVel;
public class ExpressionRules extends ContainerElement { static final SchemeEndpoints EXPRESSION_TYPE=new SchemeEndpoints("scope","rsb:scope","api:scope","arc:scope"); static final SchemeEndpoints DEFINITION=EXPRESSION_TYPE; public ExpressionRules(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
