package BelriVel;

/**
 * The statement of UPSERT.
 */
public class UpsertTask extends BaseStatement {
}
