package BelriVel;
public class CommentCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("comment","rsb:comment","api:comment","arc:comment"); public CommentCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws EngineException {} }
