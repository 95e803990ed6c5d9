package BelriVel;
public class ImportCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("import","rsb:import","api:import","arc:import"); public ImportCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
