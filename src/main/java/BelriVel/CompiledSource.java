package BelriVel;
public class CompiledSource implements Operation { public CompiledSource(String p, String e){} public boolean isCompiled(){return false;} public void compile(ExecutionContext2 c) throws ExecuteException {} public void visit(ExecutionContext2 c) throws ProviderException {} public OperationSource getSource(){return null;} }
