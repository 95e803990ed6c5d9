package BelriVel;
public class ExistsCommand extends ElseHostCommand { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("exists","rsb:exists","api:exists","arc:exists"); public ExistsCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
