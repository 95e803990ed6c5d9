package BelriVel;

/**
 * The statement of DROP VIEW.
 */
public class DropViewStatement extends BaseStatement {
}
