package BelriVel;

/**
 * The statement of CREATE VIEW.
 */
public class CreateViewStatement extends BaseStatement {
}
