package BelriVel;
public class MatchCommand extends ElseHostCommand { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("match","rsb:match","api:match","arc:match"); public MatchCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
