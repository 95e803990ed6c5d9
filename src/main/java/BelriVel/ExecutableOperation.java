package BelriVel;

interface ExecutableOperation extends OperationNode {
	void visit(ExecutionContext2 context) throws ProviderException;

	void writeItem(ExecutionContext2 context, DataMap item) throws ProviderException;
}
