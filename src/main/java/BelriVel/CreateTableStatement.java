package BelriVel;

/**
 * The statement of CREATE TABLE.
 */
public class CreateTableStatement extends BaseStatement {
}
