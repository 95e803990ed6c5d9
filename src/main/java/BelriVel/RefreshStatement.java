package BelriVel;

/**
 * The statement of a refresh of the cached metadata.
 */
public class RefreshStatement extends BaseStatement {
}
