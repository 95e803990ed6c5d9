package BelriVel;
import java.util.Vector;
public class ProcedureCommand { public boolean collectsRecords; public boolean isHandled(){return false;} public void processRecords(ExecutionContext2 c, Vector records) throws ExecuteException {} }
