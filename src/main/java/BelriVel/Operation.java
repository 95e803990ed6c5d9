/*
 * Runs against a script execution context and exposes its operation source.
 */
package BelriVel;

public interface Operation {
	public void visit(ScriptExecutionContext context) throws ProviderException;
	public OperationSource getSource();	
}
