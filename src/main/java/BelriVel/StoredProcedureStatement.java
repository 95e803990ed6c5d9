package BelriVel;

/**
 * The statement of EXEC: a call of a stored procedure.
 */
public class StoredProcedureStatement extends BaseStatement {
}
