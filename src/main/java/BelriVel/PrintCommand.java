package BelriVel;
public class PrintCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("print","rsb:print","api:print","arc:print"); public PrintCommand(ElementNode n){} public void appendText(String s){} public void execute(ExecutionContext2 c) throws EngineException {} }
