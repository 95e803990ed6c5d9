package BelriVel;
public class ActionContextImpl implements ActionContext { public ActionContextImpl(ExecutionContext2 c){} public RecordSet getInput(){return null;} public void execute(String op, RecordSet in, int flags, RecordSet h, RecordSet f) throws CodedException {} }
