package BelriVel;
public class MapCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("map","rsb:map","api:map","arc:map"); public MapCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
