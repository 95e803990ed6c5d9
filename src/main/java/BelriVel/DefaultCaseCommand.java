package BelriVel;
public class DefaultCaseCommand implements Command { public DefaultCaseCommand(ElementNode n) throws ParseException {} public void execute(ExecutionContext2 c) throws ServiceException {} }
