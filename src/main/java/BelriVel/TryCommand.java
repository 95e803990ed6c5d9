package BelriVel;
public class TryCommand extends ContainerElement { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("try","rsb:try","api:try","arc:try"); public TryCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
