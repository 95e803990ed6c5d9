package BelriVel;

/**
 * The statement of ALTER TABLE.
 */
public class AlterTableStatement extends BaseStatement {
}
