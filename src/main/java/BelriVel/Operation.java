package BelriVel;

public interface Operation {
	public void visit(ExecutionContext2 context) throws ProviderException;
	public OperationSource getSource();	
}
