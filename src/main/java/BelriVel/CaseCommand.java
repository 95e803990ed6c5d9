package BelriVel;
public class CaseCommand implements Command { static final SchemeEndpoints KEYWORDS=new SchemeEndpoints("case","rsb:case","api:case","arc:case"); public CaseCommand(ElementNode n) throws ParseException {} public boolean matches(String v, ExecutionContext2 c) throws ServiceException {return false;} public void execute(ExecutionContext2 c) throws ServiceException {} }
