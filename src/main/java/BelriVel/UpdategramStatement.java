package BelriVel;

/**
 * The statement of an updategram: rows to insert, update and delete in one statement.
 */
public class UpdategramStatement extends BaseStatement {
}
