/*
 * Interface for an object that supplies its procedure command.
 */
package BelriVel;
public interface OperationSource { ProcedureCommand getProcedure(); }
