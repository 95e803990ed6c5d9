package BelriVel;
public class ScriptCommand implements Command, OperationSource, QueryVisitor { public static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("script","rsb:script","api:script","arc:script");
  public ScriptCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} public ProcedureCommand getProcedure(){return null;} public void visit(ElementNode n) throws ParseException {} }
