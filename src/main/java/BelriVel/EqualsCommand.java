package BelriVel;
public class EqualsCommand extends ElseHostCommand { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("equals","rsb:equals","api:equals","arc:equals"); public EqualsCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
