/*
 * The contract for applying an operation to a ScriptExecutionContext, with a camelCase flag.
 */
package BelriVel;

interface OperationApplier {
	void apply(ScriptExecutionContext ec, boolean camelCase)
	throws ProviderException;

}
