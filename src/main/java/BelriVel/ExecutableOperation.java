package BelriVel;

interface ExecutableOperation extends OperationNode {
	void visit(ExecutionContext2 context) throws ProviderException;
}
