package BelriVel;
public class Operation2 { public boolean dynamic; public Operation2(String name, String conn){}
  public void addContent(String a,String b,String c,String d,String e){} public void addNames(String[] n){} public void prepare(ExecutionContext2 c) throws OperationException {}
  public DataMap resolve(DataMap vars, ExecutionContext2 c) throws OperationException {return null;} public String getName(){return null;} }
