package BelriVel;

interface OperationApplier {
	void apply(ExecutionContext2 ec, boolean camelCase)
	throws ProviderException;

}
