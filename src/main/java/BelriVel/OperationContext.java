package BelriVel;
import java.util.Vector;
public class OperationContext implements ActionContext { public OperationContext(ExecutionContext2 c, RsbItem in, RsbItem out, RsbItem scope, OutputHandler h){}
  public RecordSet getInput(){return null;} public void execute(String op, RecordSet in, int flags, RecordSet h, RecordSet f) throws CodedException {} public Vector getOutput(){return null;} public void advance() throws CodedException {} public Object getVariable(String n){return null;} }
