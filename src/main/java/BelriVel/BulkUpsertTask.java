package BelriVel;

/**
 * The statement of an UPSERT of many rows.
 */
public class BulkUpsertTask extends BaseStatement {
}
