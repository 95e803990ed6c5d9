package BelriVel;

/**
 * The statement of a query of one of the driver's own tables.
 */
public class KnownTableStatement extends BaseStatement {
}
