/*
 * Operation node that runs in a script context and writes items.
 */
package BelriVel;

interface ExecutableOperation extends OperationNode {
	void visit(ScriptExecutionContext context) throws ProviderException;

	void writeItem(ScriptExecutionContext context, DataMap item) throws ProviderException;
}
