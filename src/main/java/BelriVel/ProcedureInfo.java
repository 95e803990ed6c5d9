package BelriVel;

/**
 * A procedure of a target database.
 */
public class ProcedureInfo {
}
