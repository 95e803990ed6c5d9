package BelriVel;

/**
 * The statement of DELETE.
 */
public class DeleteStatement extends BaseStatement {
}
