package BelriVel;

/**
 * The statement of DROP TABLE.
 */
public class DropTableStatement extends BaseStatement {
}
